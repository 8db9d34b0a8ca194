package dev.valvitix.prototype

import android.app.Activity
import android.os.Looper
import android.widget.Button
import com.valvitix.direct.R
import app.ui.VpnManager
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import start.StartProgram
import java.time.Duration

/** The VPN trial from Home's shield button, against the VPN device server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class VpnTest {
    companion object {
        @JvmStatic
        @AfterClass
        fun serveNothing() = StartProgram.serve()
    }

    private val heartbeat = "management.example /vpn-device/heartbeat.json"

    /** The trial's state lives as long as the process; a test that failed halfway doesn't leave it on for the next. */
    @After
    fun endTheTrial() {
        VpnManager.sessionManager.stop("user")
        StartProgram.settleUntil(400, 4) { GrnOpenVpnService.activeConnection.get() == null }
    }

    /**
     * The device server's replies, as a tester sets them: one location, and its profile with
     * [heartbeatSeconds] (the app's credential patterns take empty names); [more] adds or replaces.
     */
    private fun serveVpnDevice(heartbeatSeconds: Int, vararg more: Pair<String, ByteArray>) = StartProgram.serve(
        "management.example/vpn-device.php" to "{}".toByteArray(),
        "management.example/vpn-device/status.json" to """{"protocol":"openvpn","ready":true,
            "catalog":[{"key":"fr-paris","country":"FR","city":"Paris","servers":2}]}""".toByteArray(),
        "management.example/vpn-device/profile.json" to """{"protocol":"openvpn","profile":"client\nauth-user-pass\n",
            "username":"","password":"","session":"0123456789abcdef0123456789abcdef","heartbeatSeconds":$heartbeatSeconds}""".toByteArray(),
        "management.example/vpn-device/heartbeat.json" to """{"active":true}""".toByteArray(),
        "management.example/vpn-device/disconnect.json" to "{}".toByteArray(),
        *more,
    )

    private class Trial(val home: HomeActivity, val shield: Button) {
        var service: ServiceController<GrnOpenVpnService>? = null

        /** Plays the system: starts the VPN service each time the app asks, and reports whether the app stopped it. */
        fun system(): Boolean {
            while (true) {
                val started = shadowOf(home.application).nextStartedService ?: break
                service = (service ?: Robolectric.buildService(GrnOpenVpnService::class.java, started).create())
                    .withIntent(started).startCommand(0, 0)
            }
            return shadowOf(home.application).nextStoppedService != null
        }

        fun shows(label: Int) = shield.text.toString() == home.getString(label)
    }

    /** From Home's shield button: the location Paris, the trial's disclosure, the VPN permission; the trial connects. */
    private fun connect(): Trial {
        val home = StartProgram.home() as HomeActivity
        val trial = Trial(home, StartProgram.button(home.window.decorView, home.getString(R.string.vpn_trial_off)))
        trial.shield.performClick()
        StartProgram.settle(80)
        val picker = StartProgram.describe(home)
        assertTrue(picker, picker.contains("Paris"))
        StartProgram.button(ShadowDialog.getLatestDialog().window!!.decorView, "\uD83C\uDDEB\uD83C\uDDF7  Paris · France").performClick()
        StartProgram.settle(80)
        // The choice goes on to the trial's disclosure, whose acceptance starts the VPN.
        assertTrue(StartProgram.describe(home).contains(home.getString(R.string.vpn_trial_accept)))
        StartProgram.button(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(R.string.vpn_trial_accept)).performClick()
        StartProgram.settle(80)
        // Acceptance asks for the VPN permission (VpnService.prepare's request); the user grants it.
        val request = shadowOf(home).nextStartedActivity
        assertNotNull(request)
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null)
        // The OpenVPN core's stand-in connects, and the shield button shows the trial on.
        StartProgram.settleUntil(400, 4) { trial.system(); trial.shows(R.string.vpn_trial_on) }
        assertTrue("management.example /vpn-device/profile.json" in StartProgram.requests())
        assertEquals(home.getString(R.string.vpn_trial_on), trial.shield.text.toString())
        return trial
    }

    /** The trial ends with [label] on the shield button, and the VPN service stops. */
    private fun assertEnds(trial: Trial, label: Int) {
        var stopped = false
        StartProgram.settleUntil(400, 4) { stopped = trial.system() || stopped; stopped && trial.shows(label) }
        assertTrue(stopped)
        assertEquals(trial.home.getString(label), trial.shield.text.toString())
        trial.service!!.destroy()
    }

    private fun disconnect(trial: Trial) {
        trial.shield.performClick()
        StartProgram.settle(8)
        StartProgram.button(ShadowDialog.getLatestDialog().window!!.decorView, trial.home.getString(R.string.vpn_trial_disconnect)).performClick()
        assertEnds(trial, R.string.vpn_trial_off)
    }

    @Test
    fun shieldButtonConnectsToTheChosenLocationShowsTheCountersAndDisconnects() {
        serveVpnDevice(30)
        val trial = connect()
        // While connected, the shield button shows the connection with the tunnel's counters
        // (none carried yet), and its Disconnect ends the trial: the VPN service stops, and the
        // session is released at the device server when Home next starts (VpnManager.refresh).
        trial.shield.performClick()
        StartProgram.settle(8)
        val connection = StartProgram.describe(trial.home)
        assertTrue(connection, connection.contains("Paris · France") && connection.contains("0 B"))
        ShadowDialog.getLatestDialog().dismiss()
        disconnect(trial)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        StartProgram.settleUntil(100, 4) { "management.example /vpn-device/disconnect.json" in StartProgram.requests() }
        assertTrue("management.example /vpn-device/disconnect.json" in StartProgram.requests())
    }

    @Test
    fun heartbeatGoesAtTheProfilesIntervalAndTheServersEndOfTheTrialStopsIt() {
        // The profile asks for a heartbeat every second; the app keeps at least 3 seconds.
        serveVpnDevice(1)
        val trial = connect()
        // The heartbeats' arrival times, taken apart from the main looper's work so that a busy
        // machine doesn't shorten the gaps.
        val times = java.util.concurrent.CopyOnWriteArrayList<Long>()
        val watcher = kotlin.concurrent.thread(isDaemon = true) {
            while (times.size < 4) {
                if (StartProgram.requests().count { it == heartbeat } > times.size) times += System.nanoTime()
                Thread.sleep(5)
            }
        }
        fun heartbeats(count: Int) = StartProgram.settleUntil(800, 4) { times.size >= count }
        heartbeats(2)
        assertTrue("${(times[1] - times[0]) / 1_000_000} ms", times[1] - times[0] >= 2_500_000_000L)
        // A reply that tells the app to wait 8 seconds puts the next heartbeat off that long.
        val folder = standin.ServiceHosts.start()
        java.io.File(folder, "management.example/vpn-device/heartbeat.json")
            .writeText("""{"active":true,"vpnControlVersion":1,"recoveryAction":"wait","retryAfterSeconds":8}""")
        heartbeats(4)
        watcher.join(1000)
        assertTrue("${(times[3] - times[2]) / 1_000_000} ms", times[3] - times[2] >= 7_500_000_000L)
        // The server ends the trial: it refuses the next heartbeat with 403, as it refuses a
        // device whose trial is over, and tells the app to stop; the shield shows why.
        java.io.File(folder, "management.example/vpn-device/heartbeat.json")
            .writeText("""{"error":"trial_expired","recoveryAction":"stop"}""")
        java.io.File(folder, "management.example/vpn-device/heartbeat.json.status").writeText("403")
        assertEnds(trial, R.string.vpn_recovery_expired)
    }

    @Test
    fun heartbeatThatNamesNewCredentialsReconnectsTheTrial() {
        serveVpnDevice(3)
        val folder = standin.ServiceHosts.start()
        val profile = java.io.File(folder, "management.example/vpn-device/profile.json")
        profile.writeText(profile.readText().replace("}", ""","credentialGeneration":"g1"}"""))
        val trial = connect()
        // The server has rotated the credentials: the heartbeat's reply names generation g2, and
        // the app connects again (releasing the old session first) with the profile that has them.
        profile.writeText(profile.readText().replace("g1", "g2"))
        java.io.File(folder, "management.example/vpn-device/heartbeat.json")
            .writeText("""{"active":true,"vpnControlVersion":1,"recoveryAction":"reconnect","credentialGeneration":"g2"}""")
        StartProgram.settleUntil(800, 4) { trial.system(); StartProgram.requests().count { it.endsWith("/profile.json") } >= 2 && trial.shows(R.string.vpn_trial_on) }
        val requests = StartProgram.requests()
        assertEquals(requests.toString(), 2, requests.count { it.endsWith("/profile.json") })
        assertTrue(requests.toString(), requests.lastIndexOf("management.example /vpn-device/disconnect.json") > requests.indexOf("management.example /vpn-device/profile.json"))
        assertEquals(trial.home.getString(R.string.vpn_trial_on), trial.shield.text.toString())
        disconnect(trial)
    }

    @Test
    fun unconfirmedHeartbeatsLetTheLeaseRunOutAndTheTrialStops() {
        // The server answers the heartbeats without confirming the session, so the lease (45
        // minutes from the last confirmed one) isn't renewed.
        serveVpnDevice(3, "management.example/vpn-device/heartbeat.json" to """{"active":false}""".toByteArray())
        val trial = connect()
        StartProgram.settleUntil(400, 4) { heartbeat in StartProgram.requests() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(44))
        StartProgram.settle(200)
        assertEquals(trial.home.getString(R.string.vpn_trial_on), trial.shield.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEnds(trial, R.string.vpn_lease_expired)
    }

    @Test
    fun whileTheTrialIsOnTheRelaysAddressIsFetchedFromItsLineHost() {
        serveVpnDevice(30, "line.relay1.example/list.m3u" to
            "#EXTM3U\n#EXTINF:-1 group-title=\"News\",One\nhttp://h/one.m3u8\n".toByteArray())
        val trial = connect()
        // A list at the relay's es host is added from Home and loaded with the catalogue's update.
        StartProgram.saveThroughScreen(trial.home, R.string.home_add_list) {
            name.setText("Relay")
            address.setText("https://es.relay1.example/list.m3u")
        }
        val main = StartProgram.openAndUpdate(Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { StartProgram.settle() })
        assertEquals(listOf("live:News/One"), StartProgram.channels(main))
        assertTrue("line.relay1.example /list.m3u" in StartProgram.requests())
        assertTrue(StartProgram.requests().none { it.startsWith("es.relay1.example") })
        // Once the trial is off, the address is fetched as it is.
        disconnect(trial)
        StartProgram.button(main.window.decorView, main.getString(R.string.update_source)).performClick()
        StartProgram.settleUntil(400) { "es.relay1.example /list.m3u" in StartProgram.requests() }
        assertTrue("es.relay1.example /list.m3u" in StartProgram.requests())
    }
}
