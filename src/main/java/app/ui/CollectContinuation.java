/*
 * Suspension frame for MappingCollector.emit. When resumed it keeps the value in result, sets the
 * sign bit of flags and calls emit again with a null value and itself.
 */
package app.ui;

public final class CollectContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int flags;
    public Object result;
    public final MappingCollector this$0;

    public CollectContinuation(MappingCollector mappingCollector, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = mappingCollector;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.flags |= Integer.MIN_VALUE;
        return this.this$0.emit(null, this);
    }
}
