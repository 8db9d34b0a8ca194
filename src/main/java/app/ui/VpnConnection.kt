/*
 * Tracks one VPN session for a profile, with its disconnect reason, stop flag and client.
 */
package app.ui

import app.iptv.XtreamEndpoints
import kotlinx.coroutines.CompletableDeferred

class VpnConnection(val profile: XtreamEndpoints) {
    @Volatile var state = DisconnectReason.Dropped
    val stateEvents = CompletableDeferred<Boolean>()
    val logEvents = CompletableDeferred<Boolean>()
    var stopped = false
    var client: GrnVpnClient? = null

    @Synchronized
    fun disconnect(voluntary: Boolean) {
        // A voluntary disconnect never replaces AuthRejected, so an authentication failure stays
        // the recorded reason.
        if (voluntary && state !== DisconnectReason.AuthRejected) {
            state = DisconnectReason.Voluntary
        }
        stopped = true
        client?.stop()
    }
}
