/*
 * Stand-in for the OpenVPN 3 core's Java binding (net.openvpn.ovpn3), which can't be had for this
 * build. It holds only the members the app's code names:
 * app/ui/GrnVpnClient.kt, VpnConnectTask.kt, VpnController.kt.
 */
package net.openvpn.ovpn3;

/**
 * The engine's client base. With no native engine and no VPN server to negotiate with,
 * eval_config and provide_creds accept what they are given, and connect() does what the core does
 * on success as far as the app's callbacks go: it builds the tunnel through the tun_builder_*
 * callbacks where the host allows them (on a host without a VPN device, such as Robolectric, the
 * session goes on without one), reports CONNECTED, and holds the session until stop().
 * tun_stats() reports the session's counters: the bytes that went through its tunnel, none while
 * no server carries traffic.
 */
public abstract class ClientAPI_OpenVPNClient {
    private boolean stopped;
    private long bytesIn;
    private long bytesOut;

    public ClientAPI_OpenVPNClient() {
    }

    public void event(ClientAPI_Event event) {
    }

    public void log(ClientAPI_LogInfo info) {
    }

    public void external_pki_cert_request(ClientAPI_ExternalPKICertRequest request) {
    }

    public void external_pki_sign_request(ClientAPI_ExternalPKISignRequest request) {
    }

    public boolean socket_protect(int socket, String remote, boolean ipv6) {
        return false;
    }

    public boolean tun_builder_new() {
        return false;
    }

    public boolean tun_builder_reroute_gw(boolean ipv4, boolean ipv6, long flags) {
        return false;
    }

    public boolean tun_builder_set_remote_address(String address, boolean ipv6) {
        return false;
    }

    public boolean tun_builder_add_address(String address, int prefixLength, String gateway, boolean ipv6, boolean net30) {
        return false;
    }

    public boolean tun_builder_add_route(String address, int prefixLength, int metric, boolean ipv6) {
        return false;
    }

    public boolean tun_builder_set_dns_options(DnsOptions options) {
        return false;
    }

    public boolean tun_builder_set_mtu(int mtu) {
        return false;
    }

    public boolean tun_builder_set_session_name(String name) {
        return false;
    }

    public boolean tun_builder_set_layer(int layer) {
        return false;
    }

    public boolean tun_builder_set_route_metric_default(int metric) {
        return false;
    }

    public int tun_builder_establish() {
        return -1;
    }

    public void tun_builder_teardown(boolean disconnect) {
    }

    public ClientAPI_EvalConfig eval_config(ClientAPI_Config config) {
        return new ClientAPI_EvalConfig(false, "");
    }

    public ClientAPI_Status provide_creds(ClientAPI_ProvideCreds creds) {
        return new ClientAPI_Status(false, "", "");
    }

    public ClientAPI_Status connect() {
        if (tun_builder_new()) {
            tun_builder_set_layer(3);
            tun_builder_reroute_gw(true, false, 0);
            tun_builder_establish();
        }
        event(new ClientAPI_Event("CONNECTED", false, ""));
        synchronized (this) {
            while (!stopped) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        tun_builder_teardown(true);
        return new ClientAPI_Status(false, "", "");
    }

    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    public synchronized ClientAPI_InterfaceStats tun_stats() {
        return new ClientAPI_InterfaceStats(bytesIn, bytesOut);
    }

    public void delete() {
    }
}
