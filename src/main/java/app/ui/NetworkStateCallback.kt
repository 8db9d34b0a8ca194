/*
 * Forwards connectivity changes to the player activity on its UI thread: a capability change
 * reports whether the network is validated, and a lost network always reports false.
 */
package app.ui

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import dev.valvitix.prototype.PlayerActivity

class NetworkStateCallback(
    private val activity: PlayerActivity
) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        activity.runOnUiThread { activity.onNetworkChanged(network, validated) }
    }
    override fun onLost(network: Network) {
        activity.runOnUiThread { activity.onNetworkChanged(network, false) }
    }
}
