package dev.valvitix.prototype

import com.valvitix.direct.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StartProgram

/** A device whose VPN trial is over (jobs.md §16, VpnTrialOfferFlow): no locations, the subscription offer instead. */
@RunWith(RobolectricTestRunner::class)
class VpnTrialExpiredTest {
    companion object {
        // The device server's status reply once the trial has ended: not ready, no locations.
        @JvmStatic
        @BeforeClass
        fun serveVpnDevice() = StartProgram.serve(
            "management.example/vpn-device.php" to "{}".toByteArray(),
            "management.example/vpn-device/status.json" to """{"protocol":"openvpn","ready":false,"catalog":[]}""".toByteArray(),
        )

        @JvmStatic
        @AfterClass
        fun serveNothing() = StartProgram.serve()
    }

    @Test
    fun shieldButtonOffersTheSubscriptionWhenNoLocationIsLeft() {
        val home = StartProgram.launch() as HomeActivity
        ShadowDialog.getLatestDialog()?.dismiss()
        StartProgram.settle()
        StartProgram.button(home.window.decorView, home.getString(R.string.vpn_trial_off)).performClick()
        for (i in 0 until 200) if (!StartProgram.describe(home).contains(home.getString(R.string.direct_vpn_offer))) StartProgram.settle(4)
        assertTrue(StartProgram.describe(home), StartProgram.describe(home).contains(home.getString(R.string.direct_vpn_offer)))
        // Its manage button goes to the cloud screen, where the subscription is managed.
        StartProgram.button(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(R.string.direct_web_manage)).performClick()
        StartProgram.settle(4)
        assertEquals(CloudManagementActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
