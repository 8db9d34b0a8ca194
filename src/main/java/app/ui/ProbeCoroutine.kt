/*
 * Polls one VPN session and stops that session when polling ends in silence or failure. A
 * HeartbeatAction and a task built from the shared Ref.LongRef and store are passed, with the
 * elapsed-realtime clock, to AppHelpers.pollUntilDone.
 */
package app.ui

import app.coroutine.ManagementClient
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class ProbeCoroutine(
    private val store: SessionTimer,
    private val delay: Long,
    private val dispatcher: VpnStateCheck,
    private val sessionId: Long,
    private val listener: ManagementClient,
    private val name: String,
    private val path: String?,
    private val ref: Ref.LongRef,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val heartbeatAction = HeartbeatAction(
            listener, name, path, dispatcher, store, ref, delay, sessionId,
        )
        val task = androidx.lifecycle.i0_2(
            ref, store, null, 27,
        )
        val result = AppHelpers.pollUntilDone(
            store, delay, ElapsedRealtimeFunction.elapsedRealtime, heartbeatAction, ValueMapper(9),
            dispatcher, task,
        )
        // EmptyResult stops with reason "silence", and FailedResult stops with the reason mapped
        // from its ManagementException. A null result leaves the session running.
        when (result) {
            EmptyResult.INSTANCE -> VpnManager.sessionManager.stopIfCurrent(sessionId, "silence")
            is FailedResult -> VpnManager.sessionManager.stopIfCurrent(
                sessionId, app.ui.VpnManager.toRecovery(result.error as app.coroutine.ManagementException, true).reason,
            )
            null -> {}
        }
    }
}
