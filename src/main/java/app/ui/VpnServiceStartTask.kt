/*
 * When run, calls requestStopWithDelay on the controller shared through GrnOpenVpnService.
 */
package app.ui

import dev.valvitix.prototype.GrnOpenVpnService

class VpnServiceStartTask : suspend () -> Unit {
    override suspend fun invoke() {
        val controller = dev.valvitix.prototype.GrnOpenVpnService.controller
        controller.requestStopWithDelay()
    }
}
