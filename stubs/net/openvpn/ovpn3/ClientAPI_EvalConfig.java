/*
 * Stand-in for the OpenVPN 3 core's Java binding (net.openvpn.ovpn3), which can't be had for this
 * build. It holds only the members the app's code names:
 * app/ui/VpnConnectTask.kt, as the answer of eval_config.
 */
package net.openvpn.ovpn3;

public class ClientAPI_EvalConfig {
    private final boolean error;
    private final String message;

    public ClientAPI_EvalConfig(boolean error, String message) {
        this.error = error;
        this.message = message;
    }

    public boolean getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public void delete() {
    }
}
