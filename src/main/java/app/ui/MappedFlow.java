/*
 * A Flow that wraps an upstream flow and passes its values through a MappingCollector built from
 * this flow's branch, so the branch picks the mapping. Nothing runs until collect is called, and
 * each call makes a new collector around the downstream one.
 */
package app.ui;

public final class MappedFlow implements kotlinx.coroutines.flow.Flow {
    /**
     * 0, 1 and 2 are passed through as given; any other value builds the collector with 3.
     */
    public final int branch;
    public final kotlinx.coroutines.flow.Flow upstream;

    public MappedFlow(kotlinx.coroutines.flow.Flow flow, int i) {
        this.branch = i;
        this.upstream = flow;
    }

    @Override
    public final Object collect(kotlinx.coroutines.flow.FlowCollector flowCollector, kotlin.coroutines.Continuation continuation) {
        switch (this.branch) {
            case 0: {
                MappingCollector mappingCollector = new MappingCollector(flowCollector, 0);
                Object collect = this.upstream.collect(mappingCollector, continuation);
                // A suspended upstream collect is passed on as COROUTINE_SUSPENDED so the caller
                // suspends too. Any other result becomes Unit, so the upstream's own return value
                // never escapes this flow.
                return collect != kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED() ? kotlin.Unit.INSTANCE : collect;
            }
            case 1: {
                MappingCollector mappingCollector = new MappingCollector(flowCollector, 1);
                Object collect = this.upstream.collect(mappingCollector, continuation);
                return collect != kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED() ? kotlin.Unit.INSTANCE : collect;
            }
            case 2: {
                MappingCollector mappingCollector = new MappingCollector(flowCollector, 2);
                Object collect = this.upstream.collect(mappingCollector, continuation);
                return collect != kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED() ? kotlin.Unit.INSTANCE : collect;
            }
            default: {
                MappingCollector mappingCollector = new MappingCollector(flowCollector, 3);
                Object collect = this.upstream.collect(mappingCollector, continuation);
                return collect != kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED() ? kotlin.Unit.INSTANCE : collect;
            }
        }
    }
}
