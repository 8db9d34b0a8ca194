/*
 * Stand-in for the OpenVPN 3 core's Java binding (net.openvpn.ovpn3), which can't be had for this
 * build. It holds only the members the app's code names:
 * app/ui/GrnVpnClient.kt.
 */
package net.openvpn.ovpn3;

public class ClientAPI_Event {
    private final String name;
    private final boolean error;
    private final String info;

    public ClientAPI_Event(String name, boolean error, String info) {
        this.name = name;
        this.error = error;
        this.info = info;
    }

    public String getName() {
        return name;
    }

    public boolean getError() {
        return error;
    }

    public String getInfo() {
        return info;
    }
}
