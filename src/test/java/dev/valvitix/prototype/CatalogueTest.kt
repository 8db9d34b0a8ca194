package dev.valvitix.prototype

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.background.ParentalLock
import app.home.SourceConfig
import com.valvitix.direct.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import standin.ProviderServer
import start.StartProgram
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import java.nio.file.Files

/**
 * The catalogue, title details and series, from Home's "Open my list", on
 * an Xtream account of the stand-in provider with live channels, a film and a series.
 */
@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    private val dir = Files.createTempDirectory("provider").toFile()

    /** The parental lock's unlock is shared by all instances; each test starts locked. */
    @After
    fun relock() {
        ParentalLock.unlocked = false
    }

    private fun file(path: String, text: String) = File(dir, path).apply { parentFile!!.mkdirs(); writeText(text) }

    private fun provider(): ProviderServer {
        file("player_api.json", """{"user_info":{"auth":1,"status":"Active"}}""")
        file("player_api/get_live_categories.json", """[{"category_id":"1","category_name":"News"},{"category_id":"2","category_name":"Sport"}]""")
        file("player_api/get_live_streams.json", """[{"stream_id":"11","name":"One","category_id":"1"},{"stream_id":"12","name":"Two","category_id":"2"}]""")
        file("player_api/get_vod_categories.json", """[{"category_id":"5","category_name":"Films"}]""")
        file("player_api/get_vod_streams.json", """[{"stream_id":"42","name":"Film","category_id":"5","container_extension":"mkv","is_adult":"0","added":"1700000000"}]""")
        file("player_api/get_series_categories.json", """[{"category_id":"7","category_name":"Shows"}]""")
        file("player_api/get_series.json", """[{"series_id":"9","name":"Show","category_id":"7","last_modified":"1700000000","plot":"A plot","genre":"Drama"}]""")
        file("player_api/get_series_info/9.json", """{"info":{"name":"Show","plot":"A plot"},"episodes":{"1":[{"id":"901","episode_num":1,"title":"Pilot","container_extension":"mkv","season":1},{"id":"902","episode_num":2,"title":"Second","container_extension":"mkv","season":1}]}}""")
        return ProviderServer(dir)
    }

    /** Saves the account, opens it from Home and returns the catalogue on its landing. */
    private fun catalogue(server: ProviderServer): MainActivity {
        val start = StartProgram.launch()
        ShadowDialog.getLatestDialog()?.dismiss()
        val app = start.application as GrnApplication
        runBlocking { app.repository.importSource(SourceConfig("xtream", server.url(), "u", "p"), null, null, null, false, "t", null) }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        StartProgram.settle()
        return StartProgram.open(home, home.getString(R.string.home_my_list)) as MainActivity
    }

    private fun press(activity: Activity, label: Int) {
        StartProgram.button(activity.window.decorView, activity.getString(label)).performClick()
        StartProgram.settle()
    }

    private fun rows(main: MainActivity): List<View> {
        main.list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        main.list.layout(0, 0, 1000, 2000)
        return (0 until main.list.childCount).map { main.list.getChildAt(it) }
    }

    private fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity
        assertEquals(type.name, next?.component?.className)
        return Robolectric.buildActivity(type, next).setup().get().also { StartProgram.settle(80) }
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun choose(label: Int, activity: Activity) {
        val dialog = dialog()
        shadowOf(dialog).clickOnItem(shadowOf(dialog).items.indexOf(activity.getString(label)))
        StartProgram.settle()
    }

    /** The search waits 250 ms after the last key before it reads the page. */
    private fun typed() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        StartProgram.settle()
    }

    private fun names(main: MainActivity) = main.viewModel.uiStateFlow.value.page.rows.map { it.name }

    private fun shows(activity: Activity, text: String) = StartProgram.describe(activity).let { assertTrue(it, it.contains(text)) }

    @Test
    fun catalogueLoadsAndPages() {
        provider().use { server ->
            file("player_api/get_live_streams.json", (1..105).joinToString(",", "[", "]") { """{"stream_id":"$it","name":"Ch $it","category_id":"1"}""" })
            val main = catalogue(server)
            press(main, R.string.list_landing_tv)
            shows(main, "1–100 of 105")
            press(main, R.string.next)
            shows(main, "101–105 of 105")
            press(main, R.string.previous)
            shows(main, "1–100 of 105")
        }
    }

    @Test
    fun firstTapPreviewsSecondTapPlays() {
        provider().use { server ->
            val main = catalogue(server)
            press(main, R.string.list_landing_tv)
            rows(main).first().performClick()
            StartProgram.settle()
            assertEquals("One", main.selectionHeader.selectedRow?.name)
            assertNull(shadowOf(main).nextStartedActivity)
            rows(main).first().performClick()
            StartProgram.settle()
            assertEquals(PlayerActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
        }
    }

    @Test
    fun sleepTimerEndsTheLivePreview() {
        provider().use { server ->
            // Channel One's stream: 108 s of silent MP3 frames (32 kbit/s, 32 kHz mono, 144 bytes each), as in PlayerTest.
            File(dir, "live/u/p/11.ts").apply { parentFile!!.mkdirs() }.writeBytes(ByteArrayOutputStream().apply {
                repeat(3000) { write(byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x18, 0xC0.toByte())); write(ByteArray(140)) }
            }.toByteArray())
            val main = catalogue(server)
            press(main, R.string.list_landing_tv)
            // The player's sleep timer is set to 30 minutes; the player is left and 29 of them pass.
            val player = Robolectric.buildActivity(PlayerActivity::class.java, Intent(main, PlayerActivity::class.java)
                .putExtra("channel_id", main.viewModel.uiStateFlow.value.page.rows.first().id)).setup()
            StartProgram.settle()
            StartProgram.button(player.get().optionActions, main.getString(R.string.sleep_timer)).performClick()
            StartProgram.settle()
            shadowOf(dialog()).clickOnItem(0)
            player.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29))
            rows(main).first().performClick()
            val preview = main.previewController!!
            // The preview's player thread moves only as the clock does.
            repeat(3000) { if (preview.player?.isPlaying != true) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); StartProgram.settle(1) } }
            assertTrue(preview.player!!.isPlaying)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
            assertNull(preview.player)
            assertEquals(main.getString(R.string.sleep_timer_expired), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun rowMenuOpensTheGuideAndMarksAFavourite() {
        provider().use { server ->
            val main = catalogue(server)
            press(main, R.string.list_landing_tv)
            rows(main).first().performLongClick()
            StartProgram.settle()
            assertEquals(listOf(main.getString(R.string.play), main.getString(R.string.add_favorite), main.getString(R.string.epg)), shadowOf(dialog()).items.map { it.toString() })
            choose(R.string.epg, main)
            assertEquals(GuideActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
            rows(main).first().performLongClick()
            StartProgram.settle()
            choose(R.string.add_favorite, main)
            val added = main.getString(R.string.catalog_favorite_added)
            StartProgram.settleUntil(200) { ShadowToast.getTextOfLatestToast() == added }
            assertEquals(added, ShadowToast.getTextOfLatestToast())
            press(main, R.string.help_favourites_title)
            assertEquals(listOf("One"), names(main))
        }
    }

    @Test
    fun categoryAndKindChooseTheRows() {
        provider().use { server ->
            val main = catalogue(server)
            press(main, R.string.list_landing_tv)
            assertEquals(listOf("One", "Two"), names(main))
            press(main, R.string.categories)
            val dialog = dialog()
            shadowOf(dialog).clickOnItem(shadowOf(dialog).items.map { it.toString() }.indexOf("Sport"))
            StartProgram.settle()
            assertEquals(listOf("Two"), names(main))
            press(main, R.string.series_library)
            assertEquals(listOf("Show"), names(main))
        }
    }

    @Test
    fun searchFindsOrShowsTheEmptyState() {
        provider().use { server ->
            val main = catalogue(server)
            press(main, R.string.list_landing_tv)
            val search = main.window.decorView.findViewWithTag<EditText>("catalog_search")
            search.setText("Tw")
            typed()
            assertEquals(listOf("Two"), names(main))
            search.setText("nothing like it")
            typed()
            assertTrue(names(main).isEmpty())
            assertTrue(main.window.decorView.findViewWithTag<View>("catalog_empty").isShown)
            shows(main, main.getString(R.string.empty_playlist))
        }
    }

    @Test
    fun listMenuRenamesTheList() {
        provider().use { server ->
            val main = catalogue(server)
            press(main, R.string.list_landing_tv)
            press(main, R.string.player_options)
            choose(R.string.list_rename, main)
            val rename = dialog()
            fields(rename.window!!.decorView).first().setText("Renamed")
            rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            StartProgram.settle(80)
            shows(main, "Renamed")
        }
    }

    @Test
    fun listMenuSetsTheListPin() {
        provider().use { server ->
            val main = catalogue(server)
            press(main, R.string.list_landing_tv)
            press(main, R.string.player_options)
            choose(R.string.list_pin_button, main)
            val set = dialog()
            fields(set.window!!.decorView).forEach { it.setText("4321") }
            set.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            val store = (main.application as GrnApplication).pinStore
            val listId = main.viewModel.uiStateFlow.value.sourceId!!
            StartProgram.settleUntil(400) { store.hasPin(listId) }
            assertTrue(store.hasPin(listId))
        }
    }

    @Test
    fun parentalUnlockShowsTheAdultRows() {
        provider().use { server ->
            file("player_api/get_live_streams.json", """[{"stream_id":"11","name":"One","category_id":"1"},{"stream_id":"13","name":"Night","category_id":"1","is_adult":"1"}]""")
            val main = catalogue(server)
            assertTrue(ParentalLock(main).setPin("1234") { true })
            press(main, R.string.list_landing_tv)
            assertEquals(listOf("One"), names(main))
            press(main, R.string.parental_unlock)
            val unlock = dialog()
            fields(unlock.window!!.decorView).single().setText("1234")
            unlock.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            StartProgram.settleUntil(400) { names(main) == listOf("One", "Night") }
            assertEquals(listOf("One", "Night"), names(main))
        }
    }

    @Test
    fun pairingOpensItsScreen() {
        provider().use { server ->
            val main = catalogue(server)
            press(main, R.string.list_landing_tv)
            press(main, R.string.pairing_title)
            assertEquals(PairingActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
        }
    }

    @Test
    fun importedPlaylistFileFillsTheList() {
        provider().use { server ->
            val main = catalogue(server)
            press(main, R.string.list_landing_tv)
            val m3u = file("picked.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"News\",Picked\n${server.url()}/picked.ts\n")
            press(main, R.string.list_import_file)
            val picker = shadowOf(main).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(m3u)))
            StartProgram.settleUntil(400) { "Picked" in names(main) }
            assertEquals(listOf("Picked"), names(main))
        }
    }

    @Test
    fun updateReimportsTheListAndCancelStopsIt() {
        val server = provider()
        val main = catalogue(server)
        press(main, R.string.list_landing_tv)
        file("player_api/get_live_streams.json", """[{"stream_id":"11","name":"One","category_id":"1"},{"stream_id":"14","name":"Three","category_id":"1"}]""")
        press(main, R.string.update_source)
        StartProgram.settleUntil(400) { "Three" in names(main) }
        assertEquals(listOf("One", "Three"), names(main))
        // The provider now takes the update's request and never answers, until cancel is pressed.
        val port = URI(server.url()).port
        server.close()
        ServerSocket().use { silent ->
            silent.reuseAddress = true
            silent.bind(InetSocketAddress("127.0.0.1", port))
            val held = CopyOnWriteArrayList<Socket>()
            thread(isDaemon = true) { runCatching { while (true) held += silent.accept() } }
            press(main, R.string.update_source)
            StartProgram.settleUntil(400) { held.isNotEmpty() }
            assertTrue(main.viewModel.uiStateFlow.value.loading)
            press(main, R.string.cancel)
            held.forEach { it.close() }
            StartProgram.settleUntil(400) { !main.viewModel.uiStateFlow.value.loading }
            shows(main, main.getString(R.string.import_cancelled))
        }
    }

    @Test
    fun diagnosticsOpensTheConnectionCheck() {
        provider().use { server ->
            val main = catalogue(server)
            press(main, R.string.list_landing_tv)
            press(main, R.string.diagnostic_title)
            follow(main, DiagnosticActivity::class.java)
        }
    }

    @Test
    fun dpadAndBackMoveThroughTheScreen() {
        provider().use { server ->
            val main = catalogue(server)
            press(main, R.string.list_landing_tv)
            val decor = main.window.decorView
            decor.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY))
            decor.layout(0, 0, 1920, 1080)
            // A remote's key leaves touch mode, as this does.
            main.categories.requestFocusFromTouch()
            main.categories.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
            StartProgram.settle()
            assertEquals(main.getString(R.string.list_landing_tv), (decor.findFocus() as? Button)?.text?.toString())
            main.onBackPressedDispatcher.onBackPressed()
            StartProgram.settle()
            shows(main, main.getString(R.string.list_landing_intro))
        }
    }

    @Test
    fun filmOpensItsDetailsThenPlays() {
        provider().use { server ->
            file("player_api/get_vod_info/42.json", """{"info":{"plot":"A film plot","genre":"Drama","releasedate":"2014-05-01","duration_secs":"5400"}}""")
            val main = catalogue(server)
            press(main, R.string.movies_library)
            rows(main).first().performClick()
            StartProgram.settle()
            val details = follow(main, TitleDetailsActivity::class.java)
            // The details come from the provider's get_vod_info answer.
            StartProgram.settleUntil(200, 4) { StartProgram.describe(details).contains("A film plot") }
            shows(details, "Film\nGenre: Drama\nYear: 2014\nDuration: 1 h 30 min\nA film plot")
            details.open.performClick()
            StartProgram.settle()
            assertEquals(PlayerActivity::class.java.name, shadowOf(details).nextStartedActivity?.component?.className)
        }
    }

    @Test
    fun seriesOpensItsEpisodes() {
        provider().use { server ->
            val main = catalogue(server)
            press(main, R.string.series_library)
            rows(main).first().performClick()
            StartProgram.settle()
            val details = follow(main, TitleDetailsActivity::class.java)
            details.open.performClick()
            StartProgram.settle()
            val series = follow(details, SeriesActivity::class.java)
            StartProgram.settle(120)
            shows(series, "Pilot")
        }
    }

    private fun fields(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
        else -> emptyList()
    }
}
