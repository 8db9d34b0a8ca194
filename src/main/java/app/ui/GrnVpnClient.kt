/*
 * Connects the native OpenVPN 3 engine's callbacks to an Android VpnService.Builder.
 * tun_builder_new creates a builder that admits only the service's own package. Later callbacks
 * add addresses, routes, DNS and MTU to it, and tun_builder_establish opens the interface and
 * hands its raw descriptor to the engine. Engine events update the shared VpnConnection holder:
 * stateEvents completes with true on CONNECTED or false on AUTH_FAILED.
 */
package app.ui

import android.net.VpnService
import android.util.Log
import dev.valvitix.prototype.GrnOpenVpnService
import java.util.regex.Pattern
import net.openvpn.ovpn3.ClientAPI_Event
import net.openvpn.ovpn3.ClientAPI_ExternalPKICertRequest
import net.openvpn.ovpn3.ClientAPI_ExternalPKISignRequest
import net.openvpn.ovpn3.ClientAPI_LogInfo
import net.openvpn.ovpn3.ClientAPI_OpenVPNClient
import net.openvpn.ovpn3.DnsOptions

/** Callbacks from the native OpenVPN 3 engine into the Android VPN builder. */
class GrnVpnClient(
    val service: GrnOpenVpnService,
    val holder: VpnConnection,
) : ClientAPI_OpenVPNClient() {
    /**
     * Null before tun_builder_new and after teardown, so any builder callback in that window fails
     * its checkNotNull and reports failure.
     */
    var builder: VpnService.Builder? = null

    override fun event(event: ClientAPI_Event) {
        if (Pattern.matches("[A-Z_]{1,40}", event.name)) event.name
        // Only error events with an upper-case name are logged, and only the first tun_builder_
        // name found in the info text, not the full info.
        if (event.error && Pattern.compile("[A-Z_]{1,40}").matcher(event.name).matches()) {
            val match = Regex("tun_builder_[a-z_]+").find(event.info)
            Log.w("GrnOpenVpn", listOf(event.name, match?.groups?.get(0)?.value).joinToString(" "))
        }
        // Records the rejection and resolves the waiter with false before stopping the client
        // while holding the holder's monitor.
        if (event.name == "AUTH_FAILED") {
            holder.state = DisconnectReason.AuthRejected
            holder.stateEvents.complete(false)
            synchronized(holder) { holder.client?.stop() }
        }
        if (event.name == "CONNECTED") holder.stateEvents.complete(true)
    }

    override fun log(info: ClientAPI_LogInfo) = Unit

    /**
     * External PKI is not supported, so both the certificate and the sign requests are marked as
     * errors.
     */
    override fun external_pki_cert_request(request: ClientAPI_ExternalPKICertRequest) {
        request.error = true
    }

    override fun external_pki_sign_request(request: ClientAPI_ExternalPKISignRequest) {
        request.error = true
    }

    /**
     * Keeps the engine's transport socket outside the VPN so its traffic does not loop back into
     * the tunnel.
     */
    override fun socket_protect(socket: Int, remote: String?, ipv6: Boolean): Boolean = service.protect(socket)

    /**
     * runCatching turns any builder exception into a false return to the engine.
     */
    override fun tun_builder_new(): Boolean = runCatching {
        builder = service.Builder().setSession("GRN VPN").addAllowedApplication(service.packageName)
    }.isSuccess

    override fun tun_builder_reroute_gw(ipv4: Boolean, ipv6: Boolean, flags: Long): Boolean = runCatching {
        val b = checkNotNull(builder)
        if (ipv4) b.addRoute("0.0.0.0", 0)
        if (ipv6) b.addRoute("::", 0)
    }.isSuccess

    override fun tun_builder_set_remote_address(address: String?, ipv6: Boolean): Boolean = true

    override fun tun_builder_add_address(address: String, prefix: Int, gateway: String?, ipv6: Boolean, net30: Boolean): Boolean =
        runCatching { checkNotNull(builder).addAddress(address, prefix) }.isSuccess

    override fun tun_builder_add_route(address: String, prefix: Int, metric: Int, ipv6: Boolean): Boolean =
        runCatching { checkNotNull(builder).addRoute(address, prefix) }.isSuccess

    /**
     * Every address of every configured server is added as DNS, then each search domain.
     */
    override fun tun_builder_set_dns_options(options: DnsOptions): Boolean = runCatching {
        val b = checkNotNull(builder)
        options.servers.values
            .flatMap { it.addresses }
            .forEach { b.addDnsServer(it.address) }
        options.search_domains.forEach { b.addSearchDomain(it.domain) }
    }.isSuccess

    override fun tun_builder_set_mtu(mtu: Int): Boolean = runCatching { checkNotNull(builder).setMtu(mtu) }.isSuccess

    override fun tun_builder_set_session_name(name: String?): Boolean = true

    /**
     * Accepts only layer 3 (tun) and rejects any other layer.
     */
    override fun tun_builder_set_layer(layer: Int): Boolean = layer == 3

    override fun tun_builder_set_route_metric_default(metric: Int): Boolean = true

    override fun tun_builder_establish(): Int = runCatching {
        val b = checkNotNull(builder)
        // An IPv4 default route is always added here, whatever reroute_gw asked for.
        b.addRoute("0.0.0.0", 0)
        // establish returns null when the service is not prepared, which gives -1. detachFd gives
        // ownership of the descriptor to the engine, so closing the wrapper in use leaves it open.
        checkNotNull(b.establish()).use { it.detachFd() }
    }.onFailure { failure ->
        Log.w("GrnOpenVpn", "Android TUN failed: ${failure::class.java.simpleName}")
    }.getOrDefault(-1)

    /**
     * Only drops the builder; the established descriptor already belongs to the engine.
     */
    override fun tun_builder_teardown(disconnect: Boolean) {
        builder = null
    }
}
