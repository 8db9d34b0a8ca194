/*
 * Stand-in for the OpenVPN 3 core's Java binding (net.openvpn.ovpn3), which can't be had for this
 * build. It holds only the members the app's code names:
 * app/ui/GrnVpnClient.kt, VpnConnectTask.kt, VpnController.kt.
 */
package net.openvpn.ovpn3;

/**
 * The engine's client base. With no native engine, eval_config and provide_creds accept what they
 * are given, and connect() answers an error status at once, so the app's own failure path runs
 * (VpnConnectTask logs it and posts completion). No tun_builder_* callback is ever made.
 */
public abstract class ClientAPI_OpenVPNClient {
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
        return new ClientAPI_Status(true, "UNAVAILABLE", "OpenVPN 3 core not available (stand-in)");
    }

    public void stop() {
    }

    /** No tunnel, so no counters. */
    public ClientAPI_InterfaceStats tun_stats() {
        return null;
    }

    public void delete() {
    }
}
