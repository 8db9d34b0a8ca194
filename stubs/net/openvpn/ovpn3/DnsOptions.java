/*
 * Stand-in for the OpenVPN 3 core's Java binding (net.openvpn.ovpn3), which can't be had for this
 * build. It holds only the members the app's code names:
 * app/ui/GrnVpnClient.kt.
 */
package net.openvpn.ovpn3;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DnsOptions {
    public Map<Integer, DnsServer> getServers() {
        return Collections.emptyMap();
    }

    public List<DnsDomain> getSearch_domains() {
        return Collections.emptyList();
    }
}
