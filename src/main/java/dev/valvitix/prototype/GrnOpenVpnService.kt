package dev.valvitix.prototype

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import app.ui.VpnConnectTask
import app.ui.VpnConnection
import app.ui.VpnController
import com.valvitix.direct.R
import java.util.concurrent.atomic.AtomicReference

/**
 * The VPN trial's service. VpnController.waitForConnection claims [activeConnection] and starts
 * the service, which runs that connection on a worker thread (VpnConnectTask kind 0, with
 * GrnVpnClient building the tunnel). When the worker ends, kind 1 hands the connection back here
 * on the main thread. VpnManager.startVpn starts it ahead of the first connection, and
 * VpnController.stopVpn stops it once no session is active.
 */
class GrnOpenVpnService : VpnService() {
    val handler = Handler(Looper.getMainLooper())

    // Counts the workers this service started; a worker reports back with its own number.
    private var connectId = 0
    private var started: VpnConnection? = null

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started with startForegroundService, so it must go to the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.vpn_trial_connection_title), NotificationManager.IMPORTANCE_LOW),
            )
        }
        startForeground(
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_vpn_shield)
                .setContentTitle(getString(R.string.vpn_trial_connection_title))
                .setOngoing(true)
                .build(),
        )
        // Each claimed connection gets one worker; a start without a new one changes nothing.
        val connection = activeConnection.get()
        if (connection != null && connection !== started) {
            started = connection
            connectId += 1
            Thread(VpnConnectTask(this, connection, connectId, 0), "GrnOpenVpn").start()
        }
        return START_NOT_STICKY
    }

    /**
     * The worker of [session] has ended: its slot is freed, a connection that never came up counts
     * as failed, and the session's end is signalled.
     */
    fun onWorkerDone(session: VpnConnection, connectId: Int) {
        activeConnection.compareAndSet(session, null)
        if (started === session && this.connectId == connectId) started = null
        session.stateEvents.complete(false)
        session.logEvents.complete(true)
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "grn_vpn"
        private const val NOTIFICATION_ID = 7

        /** The one connection that may run; VpnController claims and frees it. */
        @JvmField
        val activeConnection = AtomicReference<VpnConnection?>()

        @JvmField
        val controller = VpnController()

        @Volatile
        private var running = false

        @JvmStatic
        fun isRunning(): Boolean = running

        @JvmStatic
        fun logFailure(stage: String, message: String) {
            Log.w("GrnOpenVpn", "$stage failed: $message")
        }
    }
}
