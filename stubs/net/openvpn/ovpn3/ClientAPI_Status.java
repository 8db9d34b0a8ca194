/*
 * Stand-in for the OpenVPN 3 core's Java binding (net.openvpn.ovpn3), which can't be had for this
 * build. It holds only the members the app's code names:
 * app/ui/VpnConnectTask.kt, as the answer of provide_creds and connect.
 */
package net.openvpn.ovpn3;

public class ClientAPI_Status {
    private final boolean error;
    private final String status;
    private final String message;

    public ClientAPI_Status(boolean error, String status, String message) {
        this.error = error;
        this.status = status;
        this.message = message;
    }

    public boolean getError() {
        return error;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public void delete() {
    }
}
