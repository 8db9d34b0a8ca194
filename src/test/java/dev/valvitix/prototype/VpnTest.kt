package dev.valvitix.prototype

import com.valvitix.direct.R
import org.junit.AfterClass
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        )

        @JvmStatic
        @AfterClass
        fun serveNothing() = StartProgram.serve()
    }

    @Test
    fun shieldButtonListsLocationsAndAChoiceAsksForTheVpn() { // V1 (up to the permission request)
        val home = StartProgram.launch() as HomeActivity
        ShadowDialog.getLatestDialog()?.dismiss()
        StartProgram.settle()
        StartProgram.button(home.window.decorView, home.getString(R.string.vpn_trial_off)).performClick()
        StartProgram.settle(80)
        val picker = StartProgram.describe(home)
        assertTrue(picker, picker.contains("Paris"))
        StartProgram.button(ShadowDialog.getLatestDialog().window!!.decorView, "\uD83C\uDDEB\uD83C\uDDF7  Paris · France").performClick()
        StartProgram.settle(80)
        // The choice goes on to the trial's disclosure, whose acceptance starts the VPN.
        assertTrue(StartProgram.describe(home).contains(home.getString(R.string.vpn_trial_accept)))
        StartProgram.button(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(R.string.vpn_trial_accept)).performClick()
        StartProgram.settle(80)
        // Acceptance asks for the VPN permission (VpnService.prepare's request).
        assertNotNull(org.robolectric.Shadows.shadowOf(home).nextStartedActivity)
    }
}
