package dev.valvitix.prototype

import com.valvitix.direct.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StartProgram

/**
 * The program's start: the launcher routes a first start to Home, which shows its
 * buttons, the free edition's list limit and the quick start.
 */
@RunWith(RobolectricTestRunner::class)
class HomeStartTest {
    @Test
    fun firstStartReachesHome() {
        val activity = StartProgram.launch()
        assertTrue(activity is HomeActivity)
        val labels = StartProgram.buttons(activity.window.decorView).map { it.text.toString() }
        assertTrue(activity.getString(R.string.home_settings) in labels)
        assertTrue(activity.getString(R.string.home_add_list) in labels)
        // The edition line (StateCollector kind 5): the free edition's list limit, 2 by default.
        assertEquals(activity.getString(R.string.home_one_list, 2), (activity as HomeActivity).editionSummary.text.toString())
        // A first start without lists offers the quick start.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog != null && dialog.isShowing)
        val app = activity.application as GrnApplication
        assertEquals(true, app.getSharedPreferences("runtime_profile", 0).getBoolean("onboarding_resolved", false))
    }
}
