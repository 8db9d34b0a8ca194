package dev.valvitix.prototype

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.widget.Button
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import app.home.SourceConfig
import app.ui.AppViewModel
import com.valvitix.direct.R
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import start.StartProgram

/** Settings, reached from Home: each tile opens its screen or does its action. */
@RunWith(RobolectricTestRunner::class)
class SettingsTilesTest {
    private fun openSettings(): SettingsActivity = openSettingsScreen().get()

    private fun openSettingsScreen(): ActivityController<SettingsActivity> {
        val home = StartProgram.launch()
        ShadowDialog.getLatestDialog()?.dismiss()
        StartProgram.button(home.window.decorView, home.getString(R.string.home_settings)).performClick()
        return followScreen(home, SettingsActivity::class.java)
    }

    private fun <T : Activity> follow(from: Activity, type: Class<T>): T = followScreen(from, type).get()

    private fun <T : Activity> followScreen(from: Activity, type: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        val next = Robolectric.buildActivity(type, intent).setup()
        StartProgram.settle()
        return next
    }

    private fun press(activity: Activity, label: Int) {
        StartProgram.button(activity.window.decorView, activity.getString(label)).performClick()
        StartProgram.settle()
    }

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Presses the latest dialog's positive button; the dialog hands the click on through the main looper. */
    private fun confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartProgram.settle()
    }

    private fun texts(activity: Activity): String = StartProgram.describe(activity)

    /** Saves a local list with News (two channels) and Sport through the app's own import, before the start. */
    private fun importList(): GrnApplication {
        val app = RuntimeEnvironment.getApplication() as GrnApplication
        val file = File(app.filesDir, "list.m3u")
        file.writeText(
            "#EXTM3U\n#EXTINF:-1 group-title=\"News\",News One\nhttp://localhost/n1\n" +
                "#EXTINF:-1 group-title=\"News\",News Two\nhttp://localhost/n2\n" +
                "#EXTINF:-1 group-title=\"Sport\",Sport One\nhttp://localhost/s1\n"
        )
        val importer = AppViewModel(app, app.repository)
        runBlocking { importer.runImport("test", "Test", UUID.randomUUID().toString(), SourceConfig("file", Uri.fromFile(file).toString())) }
        return app
    }

    private fun liveNames(app: GrnApplication): List<String> = runBlocking {
        val repo = app.repository
        val (generation, config, id) = repo.loadSelection()!!
        repo.loadPage(id, config, "live", "all", generation, "", null, 0L, false, false).rows.map { it.name }
    }

    @Test
    fun tilesStartTheirScreens() {
        val settings = openSettings()
        // Down from Back leads to the first tile, not to the reset tile at the end.
        val back = StartProgram.button(settings.window.decorView, settings.getString(R.string.display_settings_back))
        assertEquals(settings.getString(R.string.home_add_list), settings.findViewById<Button>(back.nextFocusDownId).text.toString())
        listOf(
            R.string.home_add_list to AddListActivity::class.java,
            R.string.settings_lists_tile to HomeActivity::class.java,
            R.string.settings_categories_tile to CategoryVisibilityActivity::class.java,
            R.string.order_title to ChannelOrderActivity::class.java,
            R.string.settings_playback_section to PlaybackSettingsActivity::class.java,
            R.string.parental_title to ParentalActivity::class.java,
            R.string.backup_title to BackupActivity::class.java,
            R.string.settings_web_tile to CloudManagementActivity::class.java,
            R.string.edition_title to EditionActivity::class.java,
            R.string.ads_privacy_title to AdvertisingPrivacyActivity::class.java,
            R.string.service_title to ServiceInformationActivity::class.java,
            R.string.direct_update_title to DirectUpdateActivity::class.java,
            R.string.settings_history_tile to HistorySettingsActivity::class.java,
            R.string.help_title to HelpActivity::class.java,
        ).forEach { (label, type) ->
            press(settings, label)
            assertEquals(type.name, shadowOf(settings).nextStartedActivity?.component?.className)
        }
        press(settings, R.string.display_settings_back)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun syncNoticeShowsTheSyncState() {
        val settings = openSettings()
        val notice = settings.window.decorView.findViewWithTag<TextView>("sync_notice")
        assertEquals(settings.getString(R.string.cloud_state_syncing), notice.text.toString())
    }

    @Test
    fun appearanceIsSavedAndAccentAsksTheFreeEditionToUpgrade() {
        val settings = openSettings()
        press(settings, R.string.appearance_title)
        shadowOf(dialog()).clickOnItem(0)
        confirm()
        val prefs = settings.getSharedPreferences("grn_appearance", Context.MODE_PRIVATE)
        assertEquals("LIGHT", prefs.getString("mode", null))

        press(settings, R.string.accent_title)
        assertEquals(settings.getString(R.string.accent_premium_required), shadowOf(dialog()).message.toString())
        confirm()
        assertEquals(EditionActivity::class.java.name, shadowOf(settings).nextStartedActivity?.component?.className)
        assertNull(prefs.getString("accent", null))
    }

    @Test
    fun clearArtworkCacheDeletesTheFilesAndResetClearsDataOutsideDemonstration() {
        val settings = openSettings()
        val artwork = File(settings.cacheDir, "grn-artwork").apply { mkdirs() }
        val stale = File(artwork, "logo.png").apply { writeText("x") }
        press(settings, R.string.artwork_cache_title)
        confirm()
        assertTrue(!stale.exists())
        assertTrue(texts(settings).contains(settings.getString(R.string.artwork_cache_cleared)))

        press(settings, R.string.reset_data_title)
        confirm()
        val manager = shadowOf(settings.getSystemService(ActivityManager::class.java))
        assertTrue(manager.isApplicationUserDataCleared)

        (settings.application as GrnApplication).setDemonstrationMode(true)
        press(settings, R.string.reset_data_title)
        assertEquals(settings.getString(R.string.demo_unavailable), shadowOf(dialog()).message.toString())
    }

    @Test
    fun artworkCacheClearedWhileTheScreenIsAwayShowsOnReturn() {
        val screen = openSettingsScreen()
        val settings = screen.get()
        // The clear reads the catalogue, which is held until the screen has gone away.
        StartProgram.holdingDatabase(settings) {
            press(settings, R.string.artwork_cache_title)
            confirm()
            screen.pause()
        }
        StartProgram.settle()
        screen.resume()
        assertTrue(texts(settings).contains(settings.getString(R.string.artwork_cache_cleared)))
        assertTrue(settings.clearCache.isEnabled)
    }

    @Test
    fun hiddenCategoryLeavesTheCatalogue() {
        val app = importList()
        val settings = openSettings()
        press(settings, R.string.settings_categories_tile)
        val screen = follow(settings, CategoryVisibilityActivity::class.java)
        assertTrue(texts(screen), texts(screen).contains("Sport"))
        val list = screen.list
        list.performItemClick(null, (0 until list.count).first { list.getItemAtPosition(it).toString().contains("Sport") }, 0L)
        StartProgram.settle()
        assertEquals(listOf("News One", "News Two"), liveNames(app))
        press(screen, R.string.category_visibility_show_all)
        assertEquals(listOf("News One", "News Two", "Sport One"), liveNames(app))
    }

    @Test
    fun channelOrderMovesAChannelInTheCatalogue() {
        val app = importList()
        val settings = openSettings()
        press(settings, R.string.order_title)
        val screen = follow(settings, ChannelOrderActivity::class.java)
        val list = screen.window.decorView.findViewsOf(ListView::class.java).single()
        list.performItemClick(null, 2, 0L)
        shadowOf(dialog()).clickOnItem(2)
        StartProgram.settle()
        assertEquals(listOf("Sport One", "News One", "News Two"), liveNames(app))
        press(screen, R.string.order_reset)
        confirm()
        assertEquals(listOf("News One", "News Two", "Sport One"), liveNames(app))
    }

    @Test
    fun playbackSettingsAreSavedAndReadBack() {
        val settings = openSettings()
        press(settings, R.string.settings_playback_section)
        val screen = follow(settings, PlaybackSettingsActivity::class.java)
        screen.window.decorView.findViewWithTag<RadioButton>("settings_live_fullscreen").performClick()
        StartProgram.settle()
        screen.window.decorView.findViewWithTag<android.widget.Button>("settings_audio_language").performClick()
        shadowOf(dialog()).clickOnItem(2)
        StartProgram.settle()
        val prefs = screen.getSharedPreferences("playback", Context.MODE_PRIVATE)
        assertEquals(false, prefs.getBoolean("live_preview_first", true))
        val again = Robolectric.buildActivity(PlaybackSettingsActivity::class.java).setup().get()
        StartProgram.settle()
        assertTrue(again.window.decorView.findViewWithTag<RadioButton>("settings_live_fullscreen").isChecked)
        val audio = again.window.decorView.findViewWithTag<android.widget.Button>("settings_audio_language").text.toString()
        assertTrue(audio, audio.endsWith(again.getString(R.string.playback_language_en)))
    }

    @Test
    fun historyClearRemovesTheWatchHistory() {
        val app = importList()
        val repo = app.repository
        val (_, config, id) = repo.loadSelection()!!
        val row = runBlocking { repo.loadPage(id, config, "live", "all", repo.currentGeneration(), "", null, 0L, false, false) }.rows.first()
        val channel = repo.findChannel(row.id)!!
        repo.persistSettings(id!!, config!!, channel, 1L, id)
        assertNotNull(repo.findProgress(channel.url))
        val settings = openSettings()
        press(settings, R.string.settings_history_tile)
        val screen = follow(settings, HistorySettingsActivity::class.java)
        press(screen, R.string.history_clear_title)
        confirm()
        assertNull(repo.findProgress(channel.url))
    }

    @Test
    fun helpNoticesAndServiceInformationShowTheirContent() {
        val settings = openSettings()
        press(settings, R.string.help_title)
        val help = follow(settings, HelpActivity::class.java)
        assertTrue(texts(help).contains(help.getString(R.string.help_support_title)))
        press(help, R.string.notices_title)
        val notices = follow(help, NoticesActivity::class.java)
        val shown = texts(notices)
        assertTrue(shown, shown.contains("ZXing") && shown.contains("Apache License"))
        press(help, R.string.help_contact_support)
        assertEquals("mailto:" + help.getString(R.string.help_support_email), shadowOf(help).nextStartedActivity.dataString)

        press(settings, R.string.service_title)
        val service = follow(settings, ServiceInformationActivity::class.java)
        assertTrue(texts(service).contains(service.getString(R.string.service_installed_version, "1.2.0-web")))
        // The service's own server answers the refresh; either way its outcome is shown.
        press(service, R.string.service_refresh)
        StartProgram.settle(200)
        val refreshed = texts(service)
        assertTrue(refreshed, listOf(R.string.service_refresh_done, R.string.service_refresh_failed).any { refreshed.contains(service.getString(it)) })
    }

    private fun <T : android.view.View> android.view.View.findViewsOf(type: Class<T>): List<T> =
        if (type.isInstance(this)) listOf(type.cast(this)!!)
        else if (this is android.view.ViewGroup) (0 until childCount).flatMap { getChildAt(it).findViewsOf(type) }
        else emptyList()
}
