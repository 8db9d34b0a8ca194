/*
 * Wraps a downstream flow collector so each emitted value is delivered inside a fixed coroutine
 * context. The thread context elements are computed once in the constructor and reused on every
 * emit.
 */
package app.flow2;

import androidx.lifecycle.i0_2;

public final class ContextCollector implements kotlinx.coroutines.flow.FlowCollector {

    public final kotlin.coroutines.CoroutineContext context;
    public final Object threadContext;
    public final i0_2 collector;

    public ContextCollector(kotlinx.coroutines.flow.FlowCollector flowcollector, kotlin.coroutines.CoroutineContext transport) {
        this.context = transport;
        this.threadContext = kotlinx.coroutines.internal.ThreadContextKt.threadContextElements(transport);
        this.collector = new i0_2(flowcollector, null, 3);
    }

    @Override
    public final Object emit(Object obj, kotlin.coroutines.Continuation continuation) {
        Object obj2 = this.threadContext;
        i0_2 collector = this.collector;
        Object objA = kotlinx.coroutines.flow.internal.ChannelFlowKt.withContextUndispatched(this.context, obj, obj2, collector, continuation);
        // The suspension marker is passed through so the caller suspends; any completed result is
        // reported as Unit.
        return objA == kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED() ? objA : kotlin.Unit.INSTANCE;
    }
}
