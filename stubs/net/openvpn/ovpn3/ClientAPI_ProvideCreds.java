/*
 * Stand-in for the OpenVPN 3 core's Java binding (net.openvpn.ovpn3), which can't be had for this
 * build. It holds only the members the app's code names:
 * app/ui/VpnConnectTask.kt.
 */
package net.openvpn.ovpn3;

public class ClientAPI_ProvideCreds {
    public void setUsername(String username) {
    }

    public void setPassword(String password) {
    }

    public void delete() {
    }
}
