package dev.valvitix.prototype

import android.app.AlertDialog
import android.view.View
import com.valvitix.direct.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StartProgram

/**
 * A device that the management server reports blocked: it takes no remote job, the cloud
 * screen offers reactivation instead of "sync now", and reactivating asks the server to lift the block.
 */
@RunWith(RobolectricTestRunner::class)
class CloudBlockedTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun serveBlocked() = StartProgram.serve(
            "management.example/management/management-status.json" to
                """{"blocked":true,"requestId":"${"0f".repeat(16)}","canReactivate":true}""".toByteArray(),
            "management.example/management/next-job.json" to """{"job":null}""".toByteArray(),
            // management-reactivate.
            "management.example/management.php" to "{}".toByteArray(),
        )

        @JvmStatic
        @AfterClass
        fun serveNothing() = StartProgram.serve()
    }

    @Test
    fun blockedDeviceTakesNoJobAndAsksToBeReactivated() {
        val home = StartProgram.home()
        StartProgram.button(home.window.decorView, home.getString(R.string.home_device_details)).performClick()
        StartProgram.settle()
        StartProgram.button(home.window.decorView, home.getString(R.string.home_add_remote)).performClick()
        StartProgram.settle()
        val cloud = Robolectric.buildActivity(CloudManagementActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        StartProgram.settle(80)
        val root = cloud.window.decorView
        assertFalse(StartProgram.button(root, cloud.getString(R.string.cloud_sync_now)).isEnabled)
        val reactivate = StartProgram.button(root, cloud.getString(R.string.cloud_reactivate))
        assertEquals(View.VISIBLE, reactivate.visibility)
        reactivate.performClick()
        StartProgram.settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StartProgram.settle(80)
        assertTrue("management.example /management.php" in StartProgram.requests())
        assertFalse("management.example /management/next-job.json" in StartProgram.requests())
    }
}
