/*
 * Flow collector that ignores every value and completes at once with Unit; one shared instance
 * serves all callers.
 */
package app.flow2;

public final class NopCollector implements kotlinx.coroutines.flow.FlowCollector {

    public static final NopCollector instance = new NopCollector();

    @Override
    public final Object emit(Object value, kotlin.coroutines.Continuation continuation) {
        return kotlin.Unit.INSTANCE;
    }
}
