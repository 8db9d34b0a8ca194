/*
 * A Boolean callback with one captured value, timeoutMillis, which is passed to the session
 * manager's isTokenCurrent on every call.
 */
package app.ui;

import dev.valvitix.prototype.GrnOpenVpnService;

// True when the session manager accepts the given value and the VPN service is running.
public final class VpnStateCheck implements kotlin.jvm.functions.Function0<Boolean> {
    public final long timeoutMillis;

    public VpnStateCheck(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public final Boolean invoke() {
        long timeoutMillis = this.timeoutMillis;
        boolean running;
        // isServiceRunning is only asked when the token check passes. A failed token check returns
        // false without touching the VPN controller.
        if (VpnManager.INSTANCE.getSessionManager().isTokenCurrent(timeoutMillis)) {
            VpnController controller = GrnOpenVpnService.controller;
            if (VpnController.isServiceRunning()) {
                running = true;
            } else {
                running = false;
            }
        } else {
            running = false;
        }
        return running;
    }
}
