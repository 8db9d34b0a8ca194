/*
 * The license decision the app acts on. It joins the signed license's entitlement with the free
 * list limit of the remote policy, both read through suppliers so each decision sees their
 * current values.
 */
package app.license

import app.config.RemoteServicePolicy

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MediaRepository(
    private val policy: () -> RemoteServicePolicy,
    private val entitlement: () -> EntitlementDecision?,
) {
    private val state by lazy { MutableStateFlow(decide()) }

    /** The last decision published; a refresh that decides the same value emits nothing. */
    val changes: StateFlow<EntitlementDecision>
        get() = state.asStateFlow()

    /**
     * Decides again on every call, so an annual plan that has run out, or a license that no longer
     * verifies, is never answered from an older decision.
     */
    fun current(): EntitlementDecision = decide().also { state.value = it }

    /** Publishes a new decision, for example after the remote policy changed its free limit. */
    fun refresh() {
        current()
    }

    private fun decide(): EntitlementDecision {
        val freeListLimit = policy().freeListLimit
        // No license, or one that fails its signature, device or time checks, decides FREE. A
        // premium decision keeps its plan and expiry; only the configured free limit is replaced,
        // e.g. a remote limit of 3 lets a free user keep three lists.
        return entitlement()?.copy(configuredFreeListLimit = freeListLimit)
            ?: EntitlementDecision(EntitlementState.FREE, configuredFreeListLimit = freeListLimit)
    }
}
