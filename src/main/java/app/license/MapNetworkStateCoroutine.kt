/*
 * Runs one store operation and turns its outcome into a NetworkState, or for a completed restore
 * into the store's finishOperation result. Each branch checks the coroutine context after awaiting
 * the outcome, before mapping it. Unknown outcomes throw UnmatchedBranchException.
 */
package app.license

import app.collections.EmptyValues
import app.coroutines.CoroutineBuilders
import app.errors.UnmatchedBranchException

import kotlin.coroutines.coroutineContext

/** Store operation block; [mode] 0 maps a query outcome, any other mode a restore outcome. */
class MapNetworkStateCoroutine(
    private val store: Handshake,
    private val mode: Int,
) {
    suspend operator fun invoke(): Any? = when (mode) {
        0 -> {
            // Cleared before the query runs, whatever its outcome.
            store.items = EmptyValues.INSTANCE
            // No query source is set, so this call fails with a NullPointerException.
            val query: (suspend () -> ConnectionKind)? = null
            val outcome = query!!()
            // Checks cancellation after the await, so a cancelled job does not return a mapped
            // state.
            CoroutineBuilders.ensureActive(coroutineContext)
            when (outcome) {
                ConnectionKinds.NETWORK -> NetworkState.NETWORK
                ConnectionKinds.UNAVAILABLE -> NetworkState.UNAVAILABLE
                ConnectionKinds.FAILED -> NetworkState.FAILED
                else -> throw UnmatchedBranchException()
            }
        }

        else -> {
            // No restore source is set, so this call fails with a NullPointerException.
            val restore: (suspend () -> StoreEvent)? = null
            val outcome = restore!!()
            CoroutineBuilders.ensureActive(coroutineContext)
            when (outcome) {
                // Only COMPLETED calls back into the store; every other outcome maps to a
                // NetworkState, with NETWORK_ERROR reported as NETWORK.
                StoreEvents.COMPLETED -> store.finishOperation(OperationKind.RESTORE)
                StoreEvents.PENDING -> NetworkState.PENDING
                StoreEvents.CANCELLED -> NetworkState.CANCELLED
                StoreEvents.NETWORK_ERROR -> NetworkState.NETWORK
                StoreEvents.UNAVAILABLE -> NetworkState.UNAVAILABLE
                StoreEvents.FAILED -> NetworkState.FAILED
                else -> throw UnmatchedBranchException()
            }
        }
    }
}
