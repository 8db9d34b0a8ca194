/*
 * Suspension frame for MappingCollector.emit. On resume the incoming value goes into result, the
 * sign bit of flags is set, and emit is called again with null and this frame.
 */
package app.ui;

public final class CollectSkipContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int flags;
    public Object result;
    public final MappingCollector this$0;

    public CollectSkipContinuation(MappingCollector mappingCollector, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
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
