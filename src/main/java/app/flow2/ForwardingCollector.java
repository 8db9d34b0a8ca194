package app.flow2;

/**
 * Forwards each emitted value to {@link #target}. Returns the suspension
 * marker if forwarding suspends, otherwise Unit.
 */
public final class ForwardingCollector implements kotlinx.coroutines.flow.FlowCollector {

    public final kotlinx.coroutines.channels.SendChannel target;

    public ForwardingCollector(kotlinx.coroutines.channels.ProducerScope safeCollector) {
        this.target = safeCollector;
    }

    @Override
    public final Object emit(Object value, kotlin.coroutines.Continuation continuation) {
        // The suspension marker passes through unchanged. Any other result from target becomes one
        // constant.
        Object result = target.send(value, (kotlin.coroutines.jvm.internal.ContinuationImpl) continuation);
        if (result == kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return kotlin.Unit.INSTANCE;
    }
}
