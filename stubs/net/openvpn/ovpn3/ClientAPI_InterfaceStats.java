/*
 * Stand-in for the OpenVPN 3 core's Java binding (net.openvpn.ovpn3), which can't be had for this
 * build. It holds only the members the app's code names:
 * app/ui/VpnController.kt.
 */
package net.openvpn.ovpn3;

public class ClientAPI_InterfaceStats {
    public long getBytesIn() {
        return 0L;
    }

    public long getBytesOut() {
        return 0L;
    }

    public void delete() {
    }
}
