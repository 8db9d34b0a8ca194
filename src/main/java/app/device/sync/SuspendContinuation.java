/*
 * Holds the saved state of a suspended collect call so it can resume later.
 */
package app.device.sync;

import app.player.listeners.FlowCollector;
import continuations.BaseContinuation;
import coroutines.Continuation;
import coroutines.SuspendFunctions;

public final class SuspendContinuation extends BaseContinuation {
    public int label;
    public Exception failure;
    public FlowCollector collector;
    public Object result;

    public SuspendContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the top bit and keeps the lower bits unchanged; for example, label 1 becomes
        // 0x80000001.
        label |= 0x80000000;
        // Resumes by calling collect again with this same object carrying the saved fields.
        return SuspendFunctions.collect(null, null, this);
    }
}
