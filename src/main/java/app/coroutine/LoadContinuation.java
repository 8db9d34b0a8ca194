package app.coroutine;

import app.ui.PlaybackCheckLambda;
import u6.f_2;

/**
 * Keeps the suspend call's locals across suspensions, so resuming can pass nulls instead of the
 * original arguments.
 */
public final class LoadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public PlaybackCheckLambda source;
    public Object result;
    public Exception failure;
    public int state;

    public LoadContinuation(kotlin.coroutines.Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Flags the state so the suspend function resumes instead of starting over
        state |= Integer.MIN_VALUE;
        return f_2.l(null, null, this);
    }
}
