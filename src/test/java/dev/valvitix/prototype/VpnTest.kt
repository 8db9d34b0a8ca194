package dev.valvitix.prototype

import android.app.Activity
import com.valvitix.direct.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import start.StartProgram

/** The VPN trial from Home's shield button (jobs.md §16), against the VPN device server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class VpnTest {
    companion object {
        // The device server's status reply, as a tester sets it: one location.
        @JvmStatic
        @BeforeClass
        fun serveVpnDevice() = StartProgram.serve(
            "management.example/vpn-device.php" to "{}".toByteArray(),
            "management.example/vpn-device/status.json" to """{"protocol":"openvpn","ready":true,
                "catalog":[{"key":"fr-paris","country":"FR","city":"Paris","servers":2}]}""".toByteArray(),
            // The profile for the chosen location (the app's credential patterns take empty names).
            "management.example/vpn-device/profile.json" to """{"protocol":"openvpn","profile":"client\nauth-user-pass\n",
                "username":"","password":"","session":"0123456789abcdef0123456789abcdef","heartbeatSeconds":30}""".toByteArray(),
        )

        @JvmStatic
        @AfterClass
        fun serveNothing() = StartProgram.serve()
    }

    @Test
    fun shieldButtonConnectsToTheChosenLocationShowsTheFailureAndDisconnects() { // V1, V2
        val home = StartProgram.home()
        val shield = StartProgram.button(home.window.decorView, home.getString(R.string.vpn_trial_off))
        shield.performClick()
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
        // The system starts the VPN service that the app asks for, each time it asks; the
        // OpenVPN core's stand-in answers the connection with an error, and the app retries.
        val app = home.application
        var service: ServiceController<GrnOpenVpnService>? = null
        for (i in 0 until 400) {
            StartProgram.settle(4)
            while (true) {
                val started = shadowOf(app).nextStartedService ?: break
                service = (service ?: Robolectric.buildService(GrnOpenVpnService::class.java, started).create())
                    .withIntent(started).startCommand(0, i)
            }
            if (shield.text.toString() == home.getString(R.string.vpn_reconnecting)) break
        }
        // The profile was asked for, and the failed connection (the core's native library can't
        // be had) leaves the trial reconnecting, which the shield button shows.
        assertTrue("management.example /vpn-device/profile.json" in StartProgram.requests())
        assertEquals(home.getString(R.string.vpn_reconnecting), shield.text.toString())
        // V2: while no server is connected, the shield button offers only Disconnect, which stops
        // the trial as the user's choice and, once the loop has ended, the VPN service.
        shield.performClick()
        StartProgram.settle(8)
        StartProgram.button(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(R.string.vpn_trial_disconnect)).performClick()
        for (i in 0 until 400) if (shadowOf(app).nextStoppedService == null) StartProgram.settle(4) else break
        StartProgram.settle(8)
        assertEquals(home.getString(R.string.vpn_trial_off), shield.text.toString())
    }
}
