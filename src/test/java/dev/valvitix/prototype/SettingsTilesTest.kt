package dev.valvitix.prototype

import com.valvitix.direct.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StartProgram

/** Settings, reached from Home, starts the categories and channel order screens (tiles 3 and 4). */
@RunWith(RobolectricTestRunner::class)
class SettingsTilesTest {
    @Test
    fun categoriesAndChannelOrderTilesStartTheirScreens() {
        val home = StartProgram.launch()
        ShadowDialog.getLatestDialog()?.dismiss()
        StartProgram.button(home.window.decorView, home.getString(R.string.home_settings)).performClick()
        val intent = shadowOf(home).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        StartProgram.settle()
        StartProgram.button(settings.window.decorView, settings.getString(R.string.settings_categories_tile)).performClick()
        assertEquals(CategoryVisibilityActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
        StartProgram.button(settings.window.decorView, settings.getString(R.string.order_title)).performClick()
        assertEquals(ChannelOrderActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
    }
}
