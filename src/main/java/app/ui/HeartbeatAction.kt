/*
 * Sends a heartbeat through the management client and turns either the response or a
 * ManagementException into a recovery step. While the enabled check passes and the session timer
 * has not timed out, that step goes to the session manager under trackId, and the next retry delay
 * is written into the shared LongRef for the caller to read. Failures are still thrown after being
 * published.
 */
package app.ui

import app.coroutine.ManagementClient
import app.coroutine.ManagementException
import app.util3.AppUtils

class HeartbeatAction(
    val api: ManagementClient,
    val id: String,
    val key: String?,
    val enabled: VpnStateCheck,
    val gate: SessionTimer,
    val retryDelay: kotlin.jvm.internal.Ref.LongRef,
    val defaultDelay: Long,
    val trackId: Long,
) : () -> Unit {

    /** Sends a heartbeat and, while enabled, publishes the resulting recovery step and sets the next retry delay. */
    override fun invoke() {
        try {
            val status = api.sendHeartbeat(id, key)
            if (enabled.invoke() && !gate.isTimedOut()) {
                val recovery = VpnManager.parseRecovery(key, status)
                // For a "wait" action, retrySeconds is clamped to 1..3600 and then turned into
                // milliseconds, so 0 gives 1000 and 7200 gives 3600000; any other action falls
                // back to defaultDelay.
                retryDelay.element = if (recovery.action == "wait") AppUtils.clampInt(recovery.retrySeconds, 1, 3600) * 1000L else defaultDelay
                VpnManager.sessionManager.onControlMessage(trackId, recovery)
            }
            // This check runs after the step is published, so the recovery step is still delivered
            // for an unconfirmed heartbeat; the IllegalStateException is not a
            // ManagementException, so the catch below lets it through.
            if (status.opt("active") != true) {
                throw IllegalStateException("Heartbeat not confirmed")
            }
        } catch (error: ManagementException) {
            // This uses the same guard as the success path; when it fails, retryDelay keeps its
            // previous value.
            if (enabled.invoke() && !gate.isTimedOut()) {
                val failure = VpnManager.toRecovery(error, true)
                retryDelay.element = if (failure.action == "wait") AppUtils.clampInt(failure.retrySeconds, 1, 3600) * 1000L else defaultDelay
                VpnManager.sessionManager.onControlMessage(trackId, failure)
            }
            // The error is rethrown so the caller still sees the failure once the delay and
            // recovery step are recorded.
            throw error
        }
        Unit
    }
}
