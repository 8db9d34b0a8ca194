package dev.valvitix.prototype

import com.valvitix.direct.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StartProgram

/**
 * A device whose VPN trial is over (VpnTrialOfferFlow): the device server offers no
 * location, or refuses the status request, and the shield button shows the subscription offer.
 */
@RunWith(RobolectricTestRunner::class)
class VpnTrialExpiredTest {
    companion object {
        @JvmStatic
        @AfterClass
        fun serveNothing() = StartProgram.serve()
    }

    private fun shieldShowsTheOffer(): HomeActivity {
        val home = StartProgram.home()
        StartProgram.button(home.window.decorView, home.getString(R.string.vpn_trial_off)).performClick()
        StartProgram.settleUntil(200, 4) { StartProgram.describe(home).contains(home.getString(R.string.direct_vpn_offer)) }
        assertTrue(StartProgram.describe(home), StartProgram.describe(home).contains(home.getString(R.string.direct_vpn_offer)))
        return home
    }

    @Test
    fun noLocationLeftShowsTheSubscriptionOffer() {
        // The device server's status reply once the trial has ended: not ready, no locations.
        StartProgram.serve(
            "management.example/vpn-device.php" to "{}".toByteArray(),
            "management.example/vpn-device/status.json" to """{"protocol":"openvpn","ready":false,"catalog":[]}""".toByteArray(),
        )
        val home = shieldShowsTheOffer()
        // Its manage button goes to the cloud screen, where the subscription is managed.
        StartProgram.button(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(R.string.direct_web_manage)).performClick()
        StartProgram.settle(4)
        assertEquals(CloudManagementActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun refusedStatusShowsTheSubscriptionOffer() {
        // The device server refuses the status request (as it does once the access is gone).
        StartProgram.serve()
        shieldShowsTheOffer()
    }
}
