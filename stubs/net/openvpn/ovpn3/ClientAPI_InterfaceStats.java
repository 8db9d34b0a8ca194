/*
 * Stand-in for the OpenVPN 3 core's Java binding (net.openvpn.ovpn3), which can't be had for this
 * build. It holds only the members the app's code names:
 * app/ui/VpnController.kt.
 */
package net.openvpn.ovpn3;

public class ClientAPI_InterfaceStats {
    private final long bytesIn;
    private final long bytesOut;

    public ClientAPI_InterfaceStats(long bytesIn, long bytesOut) {
        this.bytesIn = bytesIn;
        this.bytesOut = bytesOut;
    }

    public long getBytesIn() {
        return bytesIn;
    }

    public long getBytesOut() {
        return bytesOut;
    }

    public void delete() {
    }
}
