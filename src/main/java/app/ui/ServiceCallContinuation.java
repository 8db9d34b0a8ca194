/*
 * Holds the suspended state of AppViewModel.probeSource as a Kotlin coroutine continuation; on
 * resumption it stores the result and re-enters probeSource with itself.
 */
package app.ui;

public final class ServiceCallContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int resumeState;
    public final AppViewModel owner;
    public String label;
    public String tag;

    public ServiceCallContinuation(AppViewModel contentLoader, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.owner = contentLoader;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Only the sign bit is set, so the lower bits of resumeState are kept, and probeSource is
        // then re-entered with placeholder arguments and this object.
        this.resumeState |= Integer.MIN_VALUE;
        return this.owner.probeSource(null, null, null, false, this);
    }
}
