/*
 * Stand-in for the OpenVPN 3 core's Java binding (net.openvpn.ovpn3), which can't be had for this
 * build. It holds only the members the app's code names:
 * app/ui/VpnConnectTask.kt.
 */
package net.openvpn.ovpn3;

public class ClientAPI_Config {
    public void setContent(String content) {
    }

    public void setCompressionMode(String compressionMode) {
    }

    public void delete() {
    }
}
