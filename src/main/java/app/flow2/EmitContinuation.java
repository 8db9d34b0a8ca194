/*
 * Resume state for SharedFlow.emit: the public fields hold values saved across a suspension, and
 * invokeSuspend stores the result and re-enters emit.
 */
package app.flow2;

public final class EmitContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {

    public SharedFlow savedFlow;
    public Object result, slot;

    public int label;

    public final SharedFlow flow;

    public EmitContinuation(SharedFlow sharedFlow, kotlin.coroutines.jvm.internal.ContinuationImpl baseContinuation) {
        super(baseContinuation);
        this.flow = sharedFlow;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit tells emit that this is a resume of a suspended call, not a fresh
        // call.
        this.label |= Integer.MIN_VALUE;
        return flow.emit(null, this);
    }
}
