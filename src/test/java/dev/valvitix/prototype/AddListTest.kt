package dev.valvitix.prototype

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import com.valvitix.direct.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.ProviderServer
import start.StartProgram
import java.io.File
import java.nio.file.Files

/**
 * Lists: from Home's add button a list is saved, shown on Home, and loaded with the
 * catalogue's update; the provider is the stand-in serving files made here.
 */
@RunWith(RobolectricTestRunner::class)
class AddListTest {
    private val dir = Files.createTempDirectory("provider").toFile()

    private fun file(path: String, text: String) = File(dir, path).apply { parentFile!!.mkdirs(); writeText(text) }

    // Channels as "category/name", each with its own stream address.
    private fun m3u(vararg channels: String) = "#EXTM3U\n" + channels.joinToString("") {
        "#EXTINF:-1 tvg-id=\"${it.substringAfter('/')}\" group-title=\"${it.substringBefore('/')}\",${it.substringAfter('/')}\nhttp://h/${it.substringAfter('/')}.m3u8\n"
    }

    private fun start(): Activity = StartProgram.launch().also { ShadowDialog.getLatestDialog()?.dismiss(); StartProgram.settle() }

    private fun home(): Activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { StartProgram.settle() }

    private fun shown(activity: Activity) = StartProgram.describe(activity).lines()

    @Test
    fun m3uListIsAddedAndLoaded() {
        file("list.m3u", m3u("News/One", "Sport/Two", "News/Three"))
        ProviderServer(dir).use { server ->
            StartProgram.saveThroughScreen(start(), R.string.home_add_list) {
                name.setText("Mine")
                address.setText(server.url() + "/list.m3u")
            }
            assertTrue(shown(home()).containsAll(listOf("Mine", "M3U")))
            assertEquals(listOf("live:News/One", "live:News/Three", "live:Sport/Two"), StartProgram.channels(StartProgram.openAndUpdate(home())))
        }
    }

    @Test
    fun xtreamAccountIsAddedAndLoaded() {
        file("player_api.json", """{"user_info":{"auth":1,"status":"Active"}}""")
        file("player_api/get_live_categories.json", """[{"category_id":"1","category_name":"News"},{"category_id":"2","category_name":"Sport"}]""")
        file("player_api/get_live_streams.json", """[{"stream_id":"11","name":"One","category_id":"1"},{"stream_id":"12","name":"Two","category_id":"2"}]""")
        file("player_api/get_vod_categories.json", """[{"category_id":"5","category_name":"Films"}]""")
        file("player_api/get_vod_streams.json", """[{"stream_id":"42","name":"M","category_id":"5","container_extension":"mkv","is_adult":"0","added":"1700000000"}]""")
        file("player_api/get_series_categories.json", """[{"category_id":"7","category_name":"Shows"}]""")
        file("player_api/get_series.json", """[{"series_id":"9","name":"S","category_id":"7","last_modified":"1700000000"}]""")
        ProviderServer(dir).use { server ->
            StartProgram.saveThroughScreen(start(), R.string.home_add_list) {
                xtreamTab.performClick()
                name.setText("Account")
                host.setText(server.url())
                user.setText("u")
                password.setText("p")
            }
            assertTrue(shown(home()).containsAll(listOf("Account", "Xtream")))
            assertEquals(listOf("live:News/One", "live:Sport/Two", "movie:Films/M", "series:Shows/S"), StartProgram.channels(StartProgram.openAndUpdate(home())))
        }
    }

    @Test
    fun screenTurnedWhileSavingShowsOneForm() {
        val home = start()
        val screen = StartProgram.openAddList(home, R.string.home_add_list)
        // The save waits for the database, which is held until the turned screen is checked.
        StartProgram.holdingDatabase(home) {
            screen.get().apply { name.setText("Mine"); address.setText("http://127.0.0.1/list.m3u"); save.performClick() }
            val turned = screen.recreate().get()
            assertTrue(turned.viewModel.uiStateReader.value.saving)
            assertEquals(listOf(View.VISIBLE, View.GONE), listOf(turned.m3uForm.visibility, turned.xtreamForm.visibility))
        }
        StartProgram.settle()
    }

    @Test
    fun screenTurnedWhileTheListLoadsShowsIt() {
        StartProgram.saveThroughScreen(start(), R.string.home_add_list) { name.setText("Mine"); address.setText("http://127.0.0.1/list.m3u") }
        val home = home()
        // The stored list is read from the database, which is held until the screen has turned.
        val turned = StartProgram.holdingDatabase(home) { StartProgram.openAddList(home, R.string.home_manage_current_list).recreate() }
        StartProgram.settle()
        assertEquals("http://127.0.0.1/list.m3u", turned.get().address.text.toString())
    }

    @Test
    fun editedListIsSavedAndReloaded() {
        file("list.m3u", m3u("News/One"))
        file("other.m3u", m3u("Kids/Four", "Music/Five"))
        ProviderServer(dir).use { server ->
            StartProgram.saveThroughScreen(start(), R.string.home_add_list) {
                name.setText("Mine")
                address.setText(server.url() + "/list.m3u")
            }
            StartProgram.openAndUpdate(home())
            // A new name alone keeps the loaded channels; a new address loads the list again.
            StartProgram.saveThroughScreen(home(), R.string.home_manage_current_list) {
                assertEquals(server.url() + "/list.m3u", address.text.toString())
                name.setText("Renamed")
            }
            val home = home()
            assertTrue(shown(home).contains("Renamed"))
            assertEquals(listOf("live:News/One"), StartProgram.channels(home))
            StartProgram.saveThroughScreen(home, R.string.home_manage_current_list) { address.setText(server.url() + "/other.m3u") }
            assertEquals(listOf("live:Music/Five", "live:Kids/Four"), StartProgram.channels(StartProgram.openAndUpdate(home())))
        }
    }

    @Test
    fun m3uFileIsImported() {
        file("list.m3u", m3u("News/One"))
        val picked = file("picked.m3u", m3u("Films/Six", "Films/Seven"))
        ProviderServer(dir).use { server ->
            StartProgram.saveThroughScreen(start(), R.string.home_add_list) {
                name.setText("Mine")
                address.setText(server.url() + "/list.m3u")
            }
            val main = StartProgram.openAndUpdate(home())
            StartProgram.press(main, R.string.list_landing_tv)
            StartProgram.settle()
            StartProgram.press(main, R.string.list_import_file)
            StartProgram.settle()
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            StartProgram.settle(80)
            assertEquals(listOf("live:Films/Seven", "live:Films/Six"), StartProgram.channels(main))
            assertTrue(shown(home()).containsAll(listOf("Mine", "File")))
        }
    }

    /** A bad address, on either tab, and an empty name for a saved list show the screen's errors. */
    @Test
    fun badInputShowsTheScreensError() {
        val add = StartProgram.saveThroughScreen(start(), R.string.home_add_list) {
            name.setText("Mine")
            address.setText("ftp://host/list.m3u")
        }
        assertEquals(add.getString(R.string.url_invalid), add.address.error)
        add.xtreamTab.performClick()
        add.host.setText("host"); add.user.setText("u"); add.password.setText("p")
        add.save.performClick()
        assertEquals(add.getString(R.string.xtream_invalid), add.host.error)
        assertFalse(add.isFinishing)
        assertTrue(StartProgram.channels(add).isEmpty() && (add.application as GrnApplication).repository.listSources().isEmpty())
        add.m3uTab.performClick()
        add.address.setText("http://127.0.0.1/list.m3u")
        add.save.performClick()
        StartProgram.settle()
        val edit = StartProgram.saveThroughScreen(home(), R.string.home_manage_current_list) { name.setText("") }
        assertEquals(edit.getString(R.string.list_name_invalid), edit.name.error)
        assertFalse(edit.isFinishing)
    }

    /** In the free edition a third list, saved from Settings' "Add a list" tile, is refused with the limit's message. */
    @Test
    fun listPastTheEditionsLimitIsRefused() {
        val start = start()
        listOf("One", "Two").forEach { list ->
            StartProgram.saveThroughScreen(if (list == "One") start else home(), R.string.home_add_list) {
                name.setText(list)
                address.setText("http://127.0.0.1/$list.m3u")
            }
        }
        val home = home()
        assertTrue(StartProgram.buttons(home.window.decorView).none { it.text.toString() == home.getString(R.string.home_add_list) && it.isShown })
        StartProgram.press(home, R.string.home_settings)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        StartProgram.settle()
        val add = StartProgram.saveThroughScreen(settings, R.string.home_add_list) {
            name.setText("Three")
            address.setText("http://127.0.0.1/Three.m3u")
        }
        assertEquals(add.getString(R.string.add_list_limit), add.feedback.text.toString())
        assertEquals(2, (add.application as GrnApplication).repository.listSources().size)
    }

    /**
     * A list that the provider doesn't serve, or an account it rejects, stays without channels;
     * the catalogue and Home say why.
     */
    @Test
    fun failedLoadShowsItsError() {
        file("player_api.json", """{"user_info":{"auth":0}}""")
        ProviderServer(dir).use { server ->
            StartProgram.saveThroughScreen(start(), R.string.home_add_list) {
                name.setText("Mine")
                address.setText(server.url() + "/missing.m3u")
            }
            val failed = home().getString(R.string.import_failed)
            assertTrue(shown(StartProgram.openAndUpdate(home())).contains(failed))
            assertTrue(shown(home()).contains(failed))
            StartProgram.saveThroughScreen(home(), R.string.home_add_list) {
                xtreamTab.performClick()
                host.setText(server.url())
                user.setText("u")
                password.setText("wrong")
            }
            val main = StartProgram.openAndUpdate(home())
            assertTrue(shown(main).contains(main.getString(R.string.xtream_auth_failed)))
            assertTrue(StartProgram.channels(main).isEmpty())
        }
    }
}
