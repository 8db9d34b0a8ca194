/*
 * Drives an OpenVPN tunnel that runs inside GrnOpenVpnService and reports its state to the UI.
 * startVpn picks a server, gets a profile either from a local file or from a ManagementClient
 * backend, then calls waitForConnection, which claims the shared
 * GrnOpenVpnService.activeConnection slot, starts the service and waits for a warmup result.
 * stopVpn and requestStopWithDelay take the tunnel down, and publishStatus turns a stop code into
 * a label in VpnManager.trialState. State is shared through that slot and through VpnManager
 * fields such as backend, the connect and reconnect jobs, startAttempt and pendingLocation.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.content.ContextCompat
import app.coroutine.ManagementClient
import app.coroutine.ManagementException
import app.home.CallbackDispatcher
import app.iptv.XtreamEndpoints
import app.sync.ActivityTaskCoroutine
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnOpenVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import net.openvpn.ovpn3.ClientAPI_InterfaceStats
import net.openvpn.ovpn3.ClientAPI_OpenVPNClient
import org.json.JSONObject
import java.util.UUID

class VpnController {
  companion object {
    @JvmStatic
    fun isServiceRunning(): Boolean {
      // Only checks whether a connection object holds the slot, so this is already true while the
      // tunnel is still connecting.
      return GrnOpenVpnService.activeConnection.get() != null
    }

    // True when some network offers internet access without going through a VPN.
    @JvmStatic
    fun hasNonVpnNetwork(): Boolean {
      val context = VpnManager.appContext
      // Without an application context this reports false.
      if (context != null) {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
        for (network in connectivityManager.allNetworks) {
          val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
          if (networkCapabilities != null &&
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
          ) {
            return true
          }
        }
      }
      return false
    }

    @JvmStatic
    fun clearSavedSession() {
      // Prefers the context saved by startVpn and falls back to the application context; with
      // neither, nothing is cleared.
      val context: Context = VpnManager.context ?: VpnManager.appContext ?: return
      val empty = context.getSharedPreferences("vpn_release", Context.MODE_PRIVATE).all.isEmpty()
      // An empty "vpn_release" store only drops the backend; otherwise it disconnects first,
      // building a backend if none is held.
      if (empty) {
        VpnManager.backend = null
      } else {
        val backend = VpnManager.backend ?: VpnManager.createBackend(context)
        VpnManager.disconnect(context, backend)
        VpnManager.backend = null
      }
    }

    @JvmStatic
    fun publishStatus(
      vpnCode: String?,
      reconnecting: Boolean,
      connected: Boolean,
    ) {
      // Initialized is true only when the tunnel is down and no stop code was given.
      VpnManager.initialized.set(!connected && vpnCode == null)
      val server = VpnManager.pendingLocation
      // Exact codes are checked before substring rules, and the substring rules run in order:
      // "auth_repeated" gets its own label rather than the "auth" one, and "auth_expired" lands on
      // the expired label because that rule runs first. Any other non-null code gets the generic
      // stopped label; only a null code reaches reconnecting, connected or connecting.
      val labelRes: Int = if (vpnCode == "user" || vpnCode == "app_closed") {
        R.string.vpn_trial_off
      } else if (vpnCode == "permission") {
        R.string.vpn_trial_permission
      } else if (vpnCode == "silence") {
        R.string.vpn_lease_expired
      } else if (vpnCode == "auth_repeated") {
        R.string.vpn_recovery_auth
      } else if (vpnCode == "attempts_exhausted") {
        R.string.vpn_recovery_exhausted
      } else if (vpnCode == "vpn_taken_over") {
        R.string.vpn_share_taken_over
      } else if (vpnCode == "vpn_in_use_elsewhere") {
        R.string.vpn_share_busy
      } else if (vpnCode != null && listOf("expired", "access_unavailable").any { vpnCode.contains(it) }) {
        R.string.vpn_recovery_expired
      } else if (vpnCode != null && listOf("block", "suspend", "retir", "expel").any { vpnCode.contains(it) }) {
        R.string.vpn_recovery_blocked
      } else if (vpnCode != null && listOf("auth", "owner", "unauthorized").any { vpnCode.contains(it) }) {
        R.string.vpn_recovery_identity
      } else if (vpnCode != null) {
        R.string.vpn_recovery_stopped
      } else if (reconnecting) {
        R.string.vpn_reconnecting
      } else if (connected) {
        R.string.vpn_trial_on
      } else {
        R.string.vpn_trial_connecting
      }
      // The server name is shown only while connected with an occupied slot; the country is kept
      // in every state and is empty when no location is pending.
      val serverName: String? = if (connected && isServiceRunning() && server != null) server.name else null
      val country: String = server?.country ?: ""
      VpnManager.trialState.value = Status2(labelRes, serverName, country)
    }

    @JvmStatic
    fun readTunnelStats(): Pair<Long, Long>? {
      val connection = GrnOpenVpnService.activeConnection.get() as VpnConnection?
      if (connection == null) {
        return null
      }
      // Holds the connection's monitor while reading its client, so the read and the native
      // cleanup happen as one step.
      synchronized(connection) {
        val client: ClientAPI_OpenVPNClient? = connection.client
        if (client != null) {
          val tunStats: ClientAPI_InterfaceStats? = client.tun_stats()
          if (tunStats != null) {
            // The finally block frees the native stats object after its counters are copied; first
            // is bytes in, second is bytes out.
            try {
              return Pair(tunStats.bytesIn, tunStats.bytesOut)
            } finally {
              tunStats.delete()
            }
          }
        }
        return null
      }
    }
  }

  suspend fun stopVpn() {
    // Both jobs are cancelled and cleared first, so neither one can start a new connection while
    // the tunnel is stopping.
    VpnManager.connectJob?.cancel()
    VpnManager.connectJob = null
    VpnManager.reconnectJob?.cancel()
    VpnManager.reconnectJob = null
    AppHelpers.retryWithBackoff(
      VpnServiceStartTask(),
      { isServiceRunning() },
      waitMillis,
      5000L,
    )
    // Keeps the label and country but clears the server name.
    val current = VpnManager.trialState.value
    VpnManager.trialState.value = Status2(current.label, null, current.country)
    // The service is stopped, and follow-up task 13 is launched, only when the session manager is
    // not active.
    if (!VpnManager.sessionManager.active) {
      val context = VpnManager.appContext
      if (context != null) {
        context.stopService(Intent(context, GrnOpenVpnService::class.java))
        VpnManager.scope.launch { ActivityTaskCoroutine(context, 13).run() }
      }
    }
  }

  suspend fun startVpn(
    serial: Long,
    onUpdate: () -> Boolean,
  ) {
    // A missing application context or pending location fails at once with IllegalStateException.
    val ctx = VpnManager.appContext
    if (ctx == null) {
      throw IllegalStateException("Required value was null.".toString())
    }
    val server = VpnManager.pendingLocation
    if (server == null) {
      throw IllegalStateException("Required value was null.".toString())
    }
    val profileFile = server.file
    VpnManager.context = ctx
    // Only owned servers use a backend; other servers must come with a profile file.
    val backend: ManagementClient? = if (server.owned) VpnManager.createBackend(ctx) else null
    VpnManager.backend = backend
    var session: String? = null
    if (backend != null) {
      // A UUID without dashes gives 32 hex characters. It is stored under the backend's device key
      // with a synchronous commit, and a failed write aborts the start.
      val newSession = UUID.randomUUID().toString().replace("-", "")
      val commit = VpnManager.prefs(ctx).edit().putString(backend.device, newSession).commit()
      if (!commit) {
        throw IllegalStateException("Check failed.".toString())
      }
      session = newSession
    }
    // The attempt counter rotates through the server's entries: with 3 servers, attempts 0, 1, 2,
    // 3 use indexes 0, 1, 2, 0. A count below 1 is treated as 1, so the index is always 0.
    val attemptIndex = VpnManager.startAttempt
    val firstAttempt = attemptIndex == 0
    VpnManager.startAttempt = attemptIndex + 1
    val serverCount = server.servers
    val tryCount = if (serverCount >= 1) serverCount else 1
    val qaIndex = attemptIndex % tryCount
    var heartbeatMillis = 60000L
    try {
      val data: JSONObject
      if (backend == null) {
        if (profileFile == null) {
          throw IllegalStateException("Required value was null.".toString())
        }
        data = JSONObject(profileFile.readText(Charsets.UTF_8))
      } else {
        val autoStart = VpnManager.pendingAutoStart
        // The auto-start flag is used once: it is cleared before the backend request runs.
        VpnManager.pendingAutoStart = false
        data = VpnManager.connectWithRetry(backend, server.key, qaIndex, session, autoStart, onUpdate)
        val heartbeatSeconds = data.optInt("heartbeatSeconds", 60)
        // Clamped to 3 to 60 seconds: a reply of 1 gives 3000 ms and 120 gives 60000 ms.
        heartbeatMillis = heartbeatSeconds.coerceIn(3, 60) * 1000L
        val sessionValue = data.optString("session")
        // A session from the server replaces the local one only if it matches the md5 pattern;
        // otherwise the generated id stays.
        val returnedSession = if (VpnManager.md5.matches(sessionValue)) sessionValue else null
        if (returnedSession != null) {
          val commit = VpnManager.prefs(ctx).edit().putString(backend.device, returnedSession).commit()
          if (!commit) {
            throw IllegalStateException("Check failed.".toString())
          }
          session = returnedSession
        }
      }
      // Checked between each slow step, so a cancelled start stops before it touches the tunnel.
      VpnManager.ensureActive(onUpdate)
      val credentialGeneration = data.optString("credentialGeneration")
      // A missing field gives an empty string, and the literal text "null" is also treated as no
      // generation.
      val generation = if (credentialGeneration.length > 0 && credentialGeneration != "null") {
        credentialGeneration
      } else {
        null
      }
      try {
        val jsonProfile = AppHelpers.parseOpenVpnProfile(data)
        val endHandler = SessionEndHandler(serial, generation)
        GrnOpenVpnService.controller.waitForConnection(ctx, jsonProfile, 25000L, endHandler)
      } catch (rejected: ServerException) {
        throw ServerException(generation)
      }
      VpnManager.ensureActive(onUpdate)
      // The connection may end during the wait, so the slot is checked again before the start is
      // treated as a success.
      if (!isServiceRunning()) {
        throw IllegalStateException("VPN ended before confirmation".toString())
      }
      ctx.getSharedPreferences("vpn_tv_qa", Context.MODE_PRIVATE).edit().putString("last_location", server.key).apply()
      val activeSession = session
      // Heartbeats run only for backend sessions, with the clamped interval.
      if (backend != null && activeSession != null) {
        VpnManager.startSession(backend, activeSession, heartbeatMillis, serial, generation)
      }
    } catch (exception: ManagementException) {
      VpnManager.ensureActive(onUpdate)
      // Only the first attempt reacts to a VPN already in use elsewhere; every backend failure is
      // rethrown as a QueryException, and other exceptions pass through unchanged.
      if (firstAttempt && exception.errorCode == "vpn_in_use_elsewhere") {
        withContext(Dispatchers.Main) { ActivityTaskCoroutine(onUpdate, 14).run() }
      }
      throw QueryException(VpnManager.toRecovery(exception, false))
    }
  }

  @Throws(ServerException::class)
  suspend fun waitForConnection(
    context: Context,
    xtreamEndpoints: XtreamEndpoints,
    connectTimeoutMs: Long,
    sessionEndHandler: SessionEndHandler,
  ) {
    val newConnection = VpnConnection(xtreamEndpoints)
    // Another loop runs only if compareAndSet failed while the slot reads null; if a different
    // connection holds it, the start fails.
    while (!GrnOpenVpnService.activeConnection.compareAndSet(null, newConnection)) {
      if (GrnOpenVpnService.activeConnection.get() != null) {
        throw IllegalStateException("Check failed.".toString())
      }
    }
    // When the connection's log events complete, dispatcher 28 gets the completion cause along
    // with the handler and the connection.
    newConnection.logEvents.invokeOnCompletion {
      CallbackDispatcher(28, sessionEndHandler, newConnection)(it)
    }
    try {
      val intent = Intent(context, GrnOpenVpnService::class.java)
      // On API 26 and later a service started from the background must be started as a foreground
      // service.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ContextCompat.startForegroundService(context, intent)
      } else {
        context.startService(intent)
      }
    } catch (startError: RuntimeException) {
      // Release the slot unless another connection has already replaced it.
      while (!GrnOpenVpnService.activeConnection.compareAndSet(newConnection, null) &&
        GrnOpenVpnService.activeConnection.get() === newConnection
      ) {
      }
      throw startError
    }
    // If the warmup does not finish within the timeout, withTimeout throws a timeout cancellation;
    // startVpn passes 25000 ms.
    val connected: Boolean = withTimeout(connectTimeoutMs) { WarmupTask(newConnection, 0).run() as Boolean }
    if (!connected) {
      // Only an auth rejection becomes a ServerException; startVpn then adds the generation to it.
      if (newConnection.state == DisconnectReason.AuthRejected) {
        throw ServerException(null)
      } else {
        throw IllegalStateException("VPN connection failed".toString())
      }
    }
  }

  suspend fun requestStopWithDelay() {
    val connection = GrnOpenVpnService.activeConnection.get() as VpnConnection?
    if (connection == null) {
      // With no connection in the slot there is nothing to stop.
      return
    }
    connection.disconnect(true)
    // Waits up to 10 seconds for the stop to be confirmed; a timeout (null) or false raises
    // IllegalStateException.
    val stopped = withTimeoutOrNull(10000L) { WarmupTask(connection, 1).run() }
    if (stopped != true) {
      throw IllegalStateException("Check failed.".toString())
    }
  }
}
