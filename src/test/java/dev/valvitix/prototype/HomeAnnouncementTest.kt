package dev.valvitix.prototype

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import com.valvitix.direct.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StartProgram

/**
 * The remote service policy fetched at start from the config server's stand-in changes
 * Home: its free-list limit the edition line, its announcement the badge, which shows the
 * text and, marked as read, goes away.
 */
@RunWith(RobolectricTestRunner::class)
class HomeAnnouncementTest {
    companion object {
        // Served before the Application starts, as the server would be there before the app.
        @JvmStatic
        @BeforeClass
        fun serveConfig() = StartProgram.serve(
            "config.example/app-config.php" to """{"schema":1,"revision":3,"settings":{"freeListLimit":5,
                "managementMaintenance":false,"maintenanceMessage":"","announcement":"Maintenance on Sunday",
                "supportUrl":"https://s.example","recommendedVersion":"1.3"}}""".toByteArray(),
        )

        @JvmStatic
        @AfterClass
        fun serveNothing() = StartProgram.serve()
    }

    @Test
    fun remotePolicyReachesHome() {
        val home = StartProgram.home()
        assertEquals(home.getString(R.string.home_one_list, 5), home.editionSummary.text.toString())
        val badge = StartProgram.button(home.window.decorView, home.getString(R.string.service_notice_badge))
        assertEquals(View.VISIBLE, badge.visibility)
        badge.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        StartProgram.settle(4)
        assertTrue(StartProgram.describe(home).contains("Maintenance on Sunday"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartProgram.settle()
        assertEquals(View.GONE, badge.visibility)
    }
}
