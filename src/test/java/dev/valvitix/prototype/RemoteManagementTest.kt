package dev.valvitix.prototype

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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
import org.robolectric.shadows.ShadowDialog
import start.StartProgram

/**
 * Remote management: the cloud screen from Home and a job that the management
 * server hands the device, against the management server's stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteManagementTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun serveManagement() = StartProgram.serve(
            "management.example/management/management-status.json" to """{"blocked":false}""".toByteArray(),
            "management.example/management/claim.json" to """{"ticket":"${"ab".repeat(32)}","validFor":120}""".toByteArray(),
            "management.example/management/next-job.json" to """{"job":{"id":"job1","digest":"d1","lease":"l1",
                "command":{"op":"add","name":"Remote list","source":{"kind":"m3u","address":"https://h/l.m3u"}},
                "expectedFingerprint":""}}""".toByteArray(),
            "management.example/management/manager-status.json" to """{"manager":{"hasManager":true,"version":"${"cd".repeat(32)}","name":"Shop"}}""".toByteArray(),
            "management.example/management/revoke-manager.json" to """{"manager":{"hasManager":false,"version":"${"cd".repeat(32)}","name":null}}""".toByteArray(),
            // finish, heartbeat, release and qr-cancel.
            "management.example/management.php" to "{}".toByteArray(),
        )

        @JvmStatic
        @AfterClass
        fun serveNothing() = StartProgram.serve()
    }

    private fun texts(view: View): List<String> = when (view) {
        is android.widget.TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun cloudScreen(): CloudManagementActivity {
        val home = StartProgram.home()
        StartProgram.button(home.window.decorView, home.getString(R.string.home_device_details)).performClick()
        StartProgram.settle()
        StartProgram.button(home.window.decorView, home.getString(R.string.home_add_remote)).performClick()
        StartProgram.settle()
        val cloud = Robolectric.buildActivity(CloudManagementActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        StartProgram.settle(80)
        return cloud
    }

    @Test
    fun cloudScreenShowsTheQrCodeOfItsTicket() {
        val cloud = cloudScreen()
        assertTrue(cloud.getString(R.string.cloud_qr_ready) in texts(cloud.window.decorView))
        assertNotNull((cloud.window.decorView.findViewWithTag<ImageView>("cloud_management_qr")).drawable)
        assertTrue("management.example /management/claim.json" in StartProgram.requests())
    }

    @Test
    fun remoteAddJobAddsAListThatHomeShows() {
        val app = StartProgram.home().application as GrnApplication
        // The job runs from Home's resume; the lists show when Home comes back to the front.
        StartProgram.settleUntil(40, 10) { app.stateHolder.stateStore.value.lastCode == "saved" }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        StartProgram.settle()
        assertTrue(StartProgram.describe(home), "Remote list" in StartProgram.describe(home))
        assertTrue("management.example /management.php" in StartProgram.requests())
        // The loop is given the job again after it finished: its receipt answers, the list is not added twice.
        assertEquals(1, app.repository.listSources().size)
    }

    @Test
    fun sellerAccessShowsTheManagerAndRevokesIt() {
        val cloud = cloudScreen()
        StartProgram.button(cloud.window.decorView, cloud.getString(R.string.seller_access_title)).performClick()
        StartProgram.settle()
        val seller = Robolectric.buildActivity(SellerAccessActivity::class.java, shadowOf(cloud).nextStartedActivity).setup().get()
        StartProgram.settle()
        assertTrue(seller.getString(R.string.seller_access_manager, "Shop") in texts(seller.window.decorView))
        StartProgram.button(seller.window.decorView, seller.getString(R.string.seller_access_revoke)).performClick()
        StartProgram.settle()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        StartProgram.settle()
        assertTrue(seller.getString(R.string.seller_access_none) in texts(seller.window.decorView))
        assertTrue(seller.getString(R.string.seller_access_revoked) in texts(seller.window.decorView))
        assertTrue("management.example /management/revoke-manager.json" in StartProgram.requests())
    }
}
