/*
 * Adapts a flow collector by mapping each value before forwarding it downstream: kind 0 passes the
 * decision's state, 1 the policy, 2 the decision itself, and any other kind passes the sourceId.
 */
package app.ui

import app.config.RemoteConfigurationState
import app.license.EntitlementDecision
import kotlinx.coroutines.flow.FlowCollector

internal class MappingCollector<T>(
    private val upstream: FlowCollector<T>,
    private val kind: Int
) : FlowCollector<Any?> {
    @Suppress("unchecked_cast")
    override suspend fun emit(value: Any?) {
        when (kind) {
            // The cast to the source type throws ClassCastException when a value does not match
            // the kind, while the cast to T is unchecked.
            0 -> upstream.emit((value as EntitlementDecision).state as T)
            1 -> upstream.emit((value as RemoteConfigurationState).policy as T)
            2 -> upstream.emit(value as EntitlementDecision as T)
            else -> upstream.emit((value as CatalogUiState).sourceId as T)
        }
    }
}
