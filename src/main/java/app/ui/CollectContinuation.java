package app.ui;

public final class CollectContinuation extends w6.c_2 {
    public int flags;
    public Object result;
    public final MappingCollector this$0;

    public CollectContinuation(MappingCollector mappingCollector, w6.c_2 continuation) {
        super(continuation);
        this.this$0 = mappingCollector;
    }

    /**
     * Records the resumed value and sets the top bit of flags, then re-enters emit with this
     * object.
     */
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.flags |= Integer.MIN_VALUE;
        return this.this$0.emit(null, this);
    }
}
