package dev.valvitix.prototype

import com.valvitix.direct.R
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StartProgram

/** Sharing the VPN trial with another device's owner, against the VPN device server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class VpnShareTest {
    companion object {
        // One invitation waits for this device (its id under the key that the app reads); once
        // accepted, the server names the owner whose access this device now shares.
        @JvmStatic
        @BeforeClass
        fun serveVpnDevice() = StartProgram.serve(
            "management.example/vpn-device.php" to "{}".toByteArray(),
            "management.example/vpn-device/status.json" to """{"protocol":"openvpn","ready":true,
                "catalog":[{"key":"fr-paris","country":"FR","city":"Paris","servers":2}]}""".toByteArray(),
            "management.example/vpn-device/share-status.json" to """{"invitations":[{"":"","from":"Anna","label":"Home"}]}""".toByteArray(),
            "management.example/vpn-device/share-respond.json" to """{"membership":{"owner":"Anna","active":true}}""".toByteArray(),
        )

        @JvmStatic
        @AfterClass
        fun serveNothing() = StartProgram.serve()
    }

    @Test
    fun shieldButtonAsksAboutAnInvitationAndTheAcceptedShareShowsInThePicker() {
        val home = StartProgram.home()
        StartProgram.button(home.window.decorView, home.getString(R.string.vpn_trial_off)).performClick()
        val invitation = home.getString(R.string.vpn_share_invitation, "Anna", "Home")
        StartProgram.settleUntil(200, 4) { StartProgram.describe(home).contains(invitation) }
        assertTrue(StartProgram.describe(home), StartProgram.describe(home).contains(invitation))
        StartProgram.button(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(R.string.vpn_share_accept)).performClick()
        val notice = home.getString(R.string.vpn_share_inactive, "Anna")
        StartProgram.settleUntil(200, 4) { StartProgram.describe(home).contains(notice) }
        // The answer went to the server, and the picker that follows tells whose access is shared.
        assertTrue("management.example /vpn-device/share-respond.json" in StartProgram.requests())
        val picker = StartProgram.describe(home)
        assertTrue(picker, picker.contains(notice) && picker.contains("Paris"))
    }
}
