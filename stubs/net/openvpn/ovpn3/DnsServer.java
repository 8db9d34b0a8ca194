/*
 * Stand-in for the OpenVPN 3 core's Java binding (net.openvpn.ovpn3), which can't be had for this
 * build. It holds only the members the app's code names:
 * app/ui/GrnVpnClient.kt (the values of DnsOptions.getServers()).
 */
package net.openvpn.ovpn3;

import java.util.Collections;
import java.util.List;

public class DnsServer {
    public List<DnsAddress> getAddresses() {
        return Collections.emptyList();
    }
}
