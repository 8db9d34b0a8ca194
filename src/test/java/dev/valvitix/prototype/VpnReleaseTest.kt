package dev.valvitix.prototype

import android.content.Context
import app.ui.VpnManager
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.StartProgram

/**
 * A VPN session that an earlier run left open: at start-up the app asks the VPN device
 * server to end it, in the background, and forgets it once the server has answered.
 */
@RunWith(RobolectricTestRunner::class)
class VpnReleaseTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun serveVpnDevice() = StartProgram.serve("management.example/vpn-device.php" to "{}".toByteArray())

        @JvmStatic
        @AfterClass
        fun serveNothing() = StartProgram.serve()
    }

    @Test
    fun sessionLeftOpenIsReleasedAtStart() {
        val app = RuntimeEnvironment.getApplication() as GrnApplication
        val device = VpnManager.createBackend(app).device
        val pending = app.getSharedPreferences("vpn_release", Context.MODE_PRIVATE)
        pending.edit().putString(device, "0123456789abcdef0123456789abcdef").commit()
        // What GrnApplication.onCreate does first, now that a session is stored.
        VpnManager.resumeIfNeeded(app)
        for (i in 0 until 100) if (pending.all.isNotEmpty()) Thread.sleep(50)
        assertTrue(pending.all.isEmpty())
        assertTrue("management.example /vpn-device.php" in StartProgram.requests())
    }
}
