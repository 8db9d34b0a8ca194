/*
 * Holds the resume value and label for a suspended MappingCollector.emit call. invokeSuspend
 * stores the value, sets the top bit of label and re-enters emit with this object.
 */
package app.ui;

// Continuation state for MappingCollector.emit.
public final class EmitContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public final MappingCollector collector;

    public EmitContinuation(MappingCollector collector, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.collector = collector;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= 0x80000000;
        return collector.emit(null, this);
    }
}
