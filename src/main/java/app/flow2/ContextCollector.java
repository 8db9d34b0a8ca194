package app.flow2;

import androidx.lifecycle.i0_2;

public final class ContextCollector implements s7.i_2 {

    public final u6.i_2 context;
    public final Object threadContext;
    public final i0_2 collector;

    public ContextCollector(s7.i_2 flowcollector, u6.i_2 transport) {
        this.context = transport;
        // Thread context is computed once here and reused for every emit.
        this.threadContext = u7.b_2.l(transport);
        this.collector = new i0_2(flowcollector, null, 3);
    }

    @Override
    public final Object emit(Object obj, u6.c_2 continuation) {
        Object obj2 = this.threadContext;
        i0_2 collector = this.collector;
        Object objA = ContextDispatch.runInContext(this.context, obj, obj2, collector, continuation);
        // The suspension marker passes through. Any other result collapses to one constant.
        return objA == v6.a_2.COROUTINE_SUSPENDED ? objA : q6.w_2.a;
    }
}
