package app.flow2;

/**
 * Forwards each emitted value to {@link #target}. Returns the suspension
 * marker if forwarding suspends, otherwise Unit.
 */
public final class ForwardingCollector implements s7.i_2 {

    public final r7.t_2 target;

    public ForwardingCollector(r7.r_2 safeCollector) {
        this.target = safeCollector;
    }

    @Override
    public final Object emit(Object value, u6.c_2 continuation) {
        // The suspension marker passes through unchanged. Any other result from target becomes one
        // constant.
        Object result = target.i(value, (w6.c_2) continuation);
        if (result == v6.a_2.COROUTINE_SUSPENDED) {
            return result;
        }
        return q6.w_2.a;
    }
}
