package dev.valvitix.prototype

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import app.ui.AppHelpers
import app.ui.ThemeOption
import com.valvitix.direct.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StartProgram

/** Home's jobs from the program's start; demonstration mode is DemonstrationTest. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    companion object {
        // A newer version on the update server, whose manifest the app fetches when Home gains focus.
        @JvmStatic
        @BeforeClass
        fun serveUpdate() = StartProgram.serve(
            "updates.example/downloads/android/web-latest.json" to """{"versionCode":900,"versionName":"9.0",
                "size":1000,"url":"https://updates.example/downloads/android/App-Web-9.0.apk",
                "sha256":"${"ab".repeat(32)}","packageName":"com.valvitix.direct"}""".toByteArray(),
        )

        @JvmStatic
        @AfterClass
        fun serveNothing() = StartProgram.serve()
    }

    private fun press(activity: Activity, label: Int, root: View = activity.window.decorView) {
        StartProgram.button(root, activity.getString(label)).performClick()
        StartProgram.settle()
    }

    private fun textView(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textView(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun deviceDetailsRevealTheKeyAndCopyTheMac() {
        val home = StartProgram.home()
        press(home, R.string.home_device_details)
        val mac = home.macLabel.text.toString()
        assertTrue(mac, mac.matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
        press(home, R.string.home_show_key)
        assertTrue(home.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertNotEquals("\u2022".repeat(6), home.keyLabel.text.toString())
        press(home, R.string.home_hide_key)
        assertEquals("\u2022".repeat(6), home.keyLabel.text.toString())
        home.macLabel.performClick()
        val clipboard = home.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(mac, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun remoteManagementStartsItsScreen() {
        val home = StartProgram.home()
        press(home, R.string.home_device_details)
        press(home, R.string.home_add_remote)
        assertEquals(CloudManagementActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun quickStartSavesTheThemeAndEndsOnTheLists() {
        val home = StartProgram.launch() as HomeActivity
        val quickStart = ShadowDialog.getLatestDialog()
        press(home, R.string.demo_quick_start_next, quickStart.window!!.decorView)
        var card = textView(quickStart.window!!.decorView, home.getString(R.string.appearance_light))!!
        while (!card.hasOnClickListeners()) card = card.parent as View
        card.performClick()
        StartProgram.settle()
        assertEquals(ThemeOption.LIGHT, AppHelpers.getAppearanceMode(home))
        val steps = ShadowDialog.getLatestDialog()
        press(home, R.string.demo_quick_start_next, steps.window!!.decorView)
        press(home, R.string.demo_quick_start_next, steps.window!!.decorView)
        press(home, R.string.demo_add_own, steps.window!!.decorView)
        assertEquals(AddListActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun focusFetchesTheUpdateManifestWhichStopsAtTheHashCheck() {
        val home = StartProgram.home()
        assertTrue("updates.example /downloads/android/web-latest.json" in StartProgram.requests())
        // The manifest's SHA-256 format check rests on a pattern that is blank in this tree.
        assertEquals(0, home.getSharedPreferences("web_store_updates", 0).getInt("last_prompted_version", 0))
    }

    @Test
    fun shieldButtonAsksTheVpnServer() {
        val home = StartProgram.home()
        val before = StartProgram.requests().count { it == "management.example /vpn-device.php" }
        press(home, R.string.vpn_trial_off)
        StartProgram.settle(80)
        assertNotEquals(before, StartProgram.requests().count { it == "management.example /vpn-device.php" })
    }

    @Test
    fun adsNoticeStaysHiddenWhileAdsAreOff() {
        val home = StartProgram.home()
        val screen = StartProgram.describe(home)
        assertFalse(screen, screen.contains(home.getString(R.string.ads_notice_reject)) || screen.contains(home.getString(R.string.ads_notice_summary)))
    }

    @Test
    fun backAsksBeforeLeaving() {
        val home = StartProgram.home()
        home.onBackPressedDispatcher.onBackPressed()
        StartProgram.settle()
        assertFalse(home.isFinishing)
        press(home, R.string.exit_confirm, ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(home.isFinishing)
    }
}
