/*
 * Holds the suspended state of SourceHelper.fetchCurrentShare and re-enters that method when
 * resumed.
 */
package app.ui;

import app.importstate.SourceHelper;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RepoContinuation extends ContinuationImpl {
    public Object value;
    public final SourceHelper repo;
    public int state;

    public RepoContinuation(SourceHelper source, ContinuationImpl continuation) {
        super(continuation);
        this.repo = source;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Sets the sign bit, which under Kotlin's coroutine state-machine convention signals that
        // fetchCurrentShare is being resumed with this continuation.
        this.state |= Integer.MIN_VALUE;
        return repo.fetchCurrentShare(this);
    }
}
