package app.ui

import android.content.Context
import app.coroutine.ManagementClient
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Ends the VPN sessions that an earlier run left open (prefs "vpn_release", one session per
 * device), for ActivityCoroutine.vpnReleaseLoop: load builds this device's management client and
 * save asks the server to end the stored session, removing it once done.
 */
internal object BackgroundSync {
    val inProgress = AtomicBoolean(false)

    fun load(context: Context): ManagementClient = VpnManager.createBackend(context)

    fun save(context: Context, client: ManagementClient) = VpnManager.disconnect(context, client)
}
