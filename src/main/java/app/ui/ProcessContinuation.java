/*
 * Suspension frame for MutexStateHolder.process. Besides result and flags it carries a
 * StateHolder, a Mutex and an int slot. On resume it stores the value, sets the sign bit of flags
 * and calls process again with null and itself.
 */
package app.ui;

public final class ProcessContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public StateHolder collector;
    public kotlinx.coroutines.sync.Mutex first;
    public int flags;
    public Object result;
    public int I$0;
    public final MutexStateHolder this$0;

    public ProcessContinuation(MutexStateHolder mutexStateHolder, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = mutexStateHolder;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.flags |= Integer.MIN_VALUE;
        return this.this$0.process(null, this);
    }
}
