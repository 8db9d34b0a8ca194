package dev.valvitix.prototype

import com.valvitix.direct.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StartProgram

/** Home's settings and add-list buttons start their screens. */
@RunWith(RobolectricTestRunner::class)
class HomeActionsTest {
    @Test
    fun settingsAndAddListStartTheirScreens() {
        val activity = StartProgram.launch()
        ShadowDialog.getLatestDialog()?.dismiss()
        StartProgram.settle()
        StartProgram.button(activity.window.decorView, activity.getString(R.string.home_settings)).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        StartProgram.button(activity.window.decorView, activity.getString(R.string.home_add_list)).performClick()
        assertEquals(AddListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
