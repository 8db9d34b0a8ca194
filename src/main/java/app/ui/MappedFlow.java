package app.ui;

/**
 * Wraps upstream so each value passes through a MappingCollector built with this branch. The four
 * branches differ only in that number.
 */
public final class MappedFlow implements s7.h {
    public final int branch;
    public final s7.h upstream;

    public MappedFlow(s7.h flow, int i) {
        this.branch = i;
        this.upstream = flow;
    }

    /**
     * Returns COROUTINE_SUSPENDED unchanged when upstream suspends, so the caller can resume
     * later. Any other return from upstream becomes unit.
     */
    @Override
    public final Object a(s7.i_2 flowCollector, u6.c_2 continuation) {
        switch (this.branch) {
            case 0: {
                MappingCollector mappingCollector = new MappingCollector(flowCollector, 0);
                Object collect = this.upstream.a(mappingCollector, continuation);
                return collect != v6.a_2.COROUTINE_SUSPENDED ? q6.w_2.a : collect;
            }
            case 1: {
                MappingCollector mappingCollector = new MappingCollector(flowCollector, 1);
                Object collect = this.upstream.a(mappingCollector, continuation);
                return collect != v6.a_2.COROUTINE_SUSPENDED ? q6.w_2.a : collect;
            }
            case 2: {
                MappingCollector mappingCollector = new MappingCollector(flowCollector, 2);
                Object collect = this.upstream.a(mappingCollector, continuation);
                return collect != v6.a_2.COROUTINE_SUSPENDED ? q6.w_2.a : collect;
            }
            default: {
                MappingCollector mappingCollector = new MappingCollector(flowCollector, 3);
                Object collect = this.upstream.a(mappingCollector, continuation);
                return collect != v6.a_2.COROUTINE_SUSPENDED ? q6.w_2.a : collect;
            }
        }
    }
}
