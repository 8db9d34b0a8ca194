package dev.valvitix.prototype

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.home.SourceConfig
import com.valvitix.direct.R
import kotlinx.coroutines.runBlocking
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream

/**
 * The programme guide, opened from the catalogue's row menu for a channel of an M3U list
 * served by the stand-in provider, with an XMLTV guide (plain and gzip) set through its address.
 */
@RunWith(RobolectricTestRunner::class)
class GuideTest {
    private val dir = Files.createTempDirectory("provider").toFile()
    private val hour = 3_600_000L
    private val now = System.currentTimeMillis() / hour * hour

    private fun xmltvTime(millis: Long) = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /** An XMLTV guide of [channel] with a programme an hour long at each (hours from now, title). */
    private fun xmltv(channel: String, programmes: List<Pair<Int, String>>) = "<tv><channel id=\"$channel\"><display-name>One</display-name></channel>" +
        programmes.joinToString("") { (h, title) ->
            "<programme start=\"${xmltvTime(now + h * hour)}\" stop=\"${xmltvTime(now + (h + 1) * hour)}\" channel=\"$channel\"><title>$title</title><desc>About $title</desc></programme>"
        } + "</tv>"

    /** Serves an Xtream account with one News channel, One, whose get_simple_data_table lists [listings]. */
    private fun xtream(listings: List<Pair<Int, String>>) {
        val b64 = { text: String -> java.util.Base64.getEncoder().encodeToString(text.toByteArray()) }
        File(dir, "player_api.json").writeText("""{"user_info":{"auth":1,"status":"Active"}}""")
        File(dir, "player_api").mkdirs()
        File(dir, "player_api/get_live_categories.json").writeText("""[{"category_id":"1","category_name":"News"}]""")
        File(dir, "player_api/get_live_streams.json").writeText("""[{"stream_id":"11","name":"One","category_id":"1","epg_channel_id":"one.example","tv_archive":"1","tv_archive_duration":"3"}]""")
        for (empty in listOf("get_vod_categories", "get_vod_streams", "get_series_categories", "get_series")) File(dir, "player_api/$empty.json").writeText("[]")
        File(dir, "player_api/get_simple_data_table.json").writeText("""{"epg_listings":[""" +
            listings.joinToString(",") { (h, title) ->
                """{"title":"${b64(title)}","description":"","start_timestamp":"${(now + h * hour) / 1000}","stop_timestamp":"${(now + (h + 1) * hour) / 1000}"}"""
            } + "]}")
    }

    /** Settles until the guide shows [text], or a generous bound passes. */
    private fun waitFor(guide: GuideActivity, text: String) {
        StartProgram.settleUntil(100, 40) { shown(guide).contains(text) }
    }

    /** The titles of the guide's programme rows, in order. */
    private fun titles(guide: GuideActivity) = StartProgram.buttons(guide.rows).map { it.text.toString().substringAfterLast(' ') }

    /** Saves the list, opens its catalogue and the guide of its channel from the row menu. */
    private fun guide(server: ProviderServer, list: SourceConfig = SourceConfig("m3u", server.url() + "/list.m3u")): GuideActivity {
        File(dir, "list.m3u").writeText("#EXTM3U\n#EXTINF:-1 tvg-id=\"c1\" catchup-days=\"3\" catchup-source=\"${server.url()}/c1?utc={utc}&d={duration}\" group-title=\"News\",One\n${server.url()}/c1.ts\n")
        val xml = xmltv("c1", listOf(-2 to "Earlier", 0 to "Current", 1 to "Later"))
        File(dir, "guide.xml").writeText(xml)
        GZIPOutputStream(File(dir, "guide.xml.gz").outputStream()).use { it.write(xml.toByteArray()) }
        val start = StartProgram.launch()
        ShadowDialog.getLatestDialog()?.dismiss()
        val app = start.application as GrnApplication
        runBlocking { app.repository.importSource(list, null, null, null, false, "t", null) }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        StartProgram.settle()
        val main = StartProgram.open(home, home.getString(R.string.home_my_list))
        StartProgram.button(main.window.decorView, main.getString(R.string.list_landing_tv)).performClick()
        StartProgram.settle()
        val rows = main.window.decorView.findViewWithTag<RecyclerView>("catalog_rows")
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1000, 2000)
        rows.getChildAt(0).performLongClick()
        StartProgram.settle()
        // The row menu: play, favourite, programme guide.
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        StartProgram.settle()
        val guide = Robolectric.buildActivity(GuideActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        StartProgram.settle(80)
        return guide
    }

    /** Enters [address] in the guide's XMLTV address dialog and confirms it. */
    private fun setAddress(guide: GuideActivity, address: String) {
        StartProgram.button(guide.window.decorView, guide.getString(R.string.xmltv_url)).performClick()
        StartProgram.settle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        find(dialog.window!!.decorView, EditText::class.java)!!.setText(address)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StartProgram.settle(120)
    }

    private fun shown(guide: GuideActivity) = StartProgram.describe(guide)

    private fun row(guide: GuideActivity, title: String) = StartProgram.buttons(guide.rows).first { it.text.endsWith(title) }

    @Test
    fun xmltvAddressLoadsTheGuide() {
        ProviderServer(dir).use { server ->
            val guide = guide(server)
            assertTrue(shown(guide), shown(guide).contains(guide.getString(R.string.guide_no_programmes)))
            setAddress(guide, server.url() + "/guide.xml.gz")
            assertTrue(shown(guide), shown(guide).contains("Current"))
            assertTrue(shown(guide).contains("Later"))
            // Ended programmes stay hidden until history is asked for.
            assertFalse(shown(guide).contains("Earlier"))
            assertEquals("One", guide.channelTitle.text.toString())
        }
    }

    @Test
    fun historyToggleShowsEndedProgrammes() {
        ProviderServer(dir).use { server ->
            val guide = guide(server)
            setAddress(guide, server.url() + "/guide.xml")
            StartProgram.button(guide.window.decorView, guide.getString(R.string.guide_show_history)).performClick()
            StartProgram.settle()
            assertTrue(shown(guide), shown(guide).contains("Earlier"))
            StartProgram.button(guide.window.decorView, guide.getString(R.string.guide_show_upcoming)).performClick()
            StartProgram.settle()
            assertFalse(shown(guide).contains("Earlier"))
        }
    }

    @Test
    fun guideAddressThatAnswers404ShowsTheError() {
        ProviderServer(dir).use { server ->
            val guide = guide(server)
            setAddress(guide, server.url() + "/missing.xml")
            assertTrue(shown(guide), shown(guide).contains(guide.getString(R.string.guide_http_failure, 404)))
            // Once the address answers, retry loads it.
            File(dir, "missing.xml").writeText(xmltv("c1", listOf(0 to "Current")))
            StartProgram.button(guide.window.decorView, guide.getString(R.string.retry)).performClick()
            waitFor(guide, "Current")
            assertEquals(listOf("Current"), titles(guide))
        }
    }

    @Test
    fun programmesPlayLiveCatchUpOrShowInfo() {
        ProviderServer(dir).use { server ->
            val guide = guide(server)
            setAddress(guide, server.url() + "/guide.xml")
            row(guide, "Current").performClick()
            val live = shadowOf(guide).nextStartedActivity
            assertEquals(PlayerActivity::class.java.name, live.component!!.className)
            assertEquals(guide.intent.getLongExtra("channel_id", -1L), live.getLongExtra("channel_id", -2L))
            assertFalse(live.hasExtra("archive_start"))
            StartProgram.button(guide.window.decorView, guide.getString(R.string.guide_show_history)).performClick()
            StartProgram.settle()
            row(guide, "Earlier").performClick()
            val archive = shadowOf(guide).nextStartedActivity
            assertEquals(now - 2 * hour, archive.getLongExtra("archive_start", -1L))
            assertEquals(now - hour, archive.getLongExtra("archive_end", -1L))
            row(guide, "Later").performClick()
            StartProgram.settle()
            assertTrue(shown(guide), shown(guide).contains(guide.getString(R.string.guide_not_started)))
        }
    }

    @Test
    fun xtreamListingsLoadTheGuideAndPlayCatchUp() {
        xtream(listOf(-2 to "Earlier", 0 to "Current"))
        ProviderServer(dir).use { server ->
            val guide = guide(server, SourceConfig("xtream", server.url(), "u", "p"))
            assertTrue(shown(guide), shown(guide).contains("Current"))
            StartProgram.button(guide.window.decorView, guide.getString(R.string.guide_show_history)).performClick()
            StartProgram.settle()
            row(guide, "Earlier").performClick()
            assertEquals(now - 2 * hour, shadowOf(guide).nextStartedActivity.getLongExtra("archive_start", -1L))
        }
    }

    @Test
    fun emptyXtreamListingsFallBackToTheServersXmltv() {
        xtream(emptyList())
        File(dir, "xmltv.php").writeText(xmltv("one.example", listOf(0 to "Current")))
        ProviderServer(dir).use { server ->
            val guide = guide(server, SourceConfig("xtream", server.url(), "u", "p"))
            waitFor(guide, "Current")
            assertEquals(listOf("Current"), titles(guide))
        }
    }

    @Test
    fun pagesStepThroughTheGuide() {
        File(dir, "long.xml").writeText(xmltv("c1", (0..200).map { it to "P$it" }))
        ProviderServer(dir).use { server ->
            val guide = guide(server)
            setAddress(guide, server.url() + "/long.xml")
            waitFor(guide, "P199")
            assertEquals((0..199).map { "P$it" }, titles(guide))
            assertFalse(guide.previous.isEnabled)
            guide.next.performClick()
            waitFor(guide, "P200")
            assertEquals(listOf("P200"), titles(guide))
            assertFalse(guide.next.isEnabled)
            guide.previous.performClick()
            waitFor(guide, "P0")
            assertEquals((0..199).map { "P$it" }, titles(guide))
        }
    }

    @Test
    fun playerShowsNowAndNext() {
        ProviderServer(dir).use { server ->
            val guide = guide(server)
            setAddress(guide, server.url() + "/guide.xml")
            row(guide, "Current").performClick()
            val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(guide).nextStartedActivity).setup().get()
            StartProgram.settle(80)
            assertEquals(player.getString(R.string.programme_now, "Current") + " · " + player.getString(R.string.programme_next, "Later"), player.guideSummary.text.toString())
            // The player's EPG button opens the guide of the channel it plays.
            StartProgram.button(player.optionActions, player.getString(R.string.epg)).performClick()
            val again = Robolectric.buildActivity(GuideActivity::class.java, shadowOf(player).nextStartedActivity).setup().get()
            waitFor(again, "Current")
            assertEquals(listOf("Current", "Later"), titles(again))
        }
    }

    @Test
    fun backLeavesTheGuide() {
        ProviderServer(dir).use { server ->
            val guide = guide(server)
            StartProgram.button(guide.window.decorView, guide.getString(R.string.back_channels)).performClick()
            assertTrue(guide.isFinishing)
        }
    }
}
