/*
 * Stand-in for the OpenVPN 3 core's Java binding (net.openvpn.ovpn3), which can't be had for this
 * build. It holds only the members the app's code names:
 * app/ui/GrnVpnClient.kt.
 */
package net.openvpn.ovpn3;

public class ClientAPI_Event {
    public String getName() {
        return "";
    }

    public boolean getError() {
        return false;
    }

    public String getInfo() {
        return "";
    }
}
