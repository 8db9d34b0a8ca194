package dev.valvitix.prototype

import android.content.Intent
import android.media.MediaFormat
import android.view.KeyEvent
import androidx.media3.common.C
import com.valvitix.direct.R
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import androidx.media3.common.Player
import app.home.SourceConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodecList
import standin.ProviderServer
import start.StartProgram
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * The player on streams that the stand-in provider serves: a saved M3U list with two live
 * channels and a film, each a constant-bitrate MP3 made here. The player is started with the
 * intent that the catalogue's ChannelOpenTask (runOpen) builds for a row.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val dir = Files.createTempDirectory("provider").toFile()
    private val server = ProviderServer(dir)

    @After
    fun close() = server.close()

    /** [seconds] of silent MPEG-1 Layer III, 32 kbit/s, 32 kHz mono: 144-byte frames of 36 ms. */
    private fun mp3(seconds: Int): ByteArray {
        val out = ByteArrayOutputStream()
        repeat(seconds * 1000 / 36) { out.write(byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x18, 0xC0.toByte())); out.write(ByteArray(140)) }
        return out.toByteArray()
    }

    /**
     * An MPEG-TS of [seconds] with two MPEG audio tracks of [mp3] frames, tagged English and French
     * (ISO 639 descriptors in the PMT), as a broadcast with two languages.
     */
    private fun ts(seconds: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val counters = IntArray(0x2000)
        fun crc(data: ByteArray): ByteArray {
            var crc = -1
            for (b in data) { crc = crc xor ((b.toInt() and 0xFF) shl 24); repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 } }
            return byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
        }
        fun packet(pid: Int, start: Boolean, payload: ByteArray) {
            out.write(byteArrayOf(0x47, ((if (start) 0x40 else 0) or (pid shr 8)).toByte(), pid.toByte(), (0x10 or (counters[pid]++ and 15)).toByte()))
            out.write(payload); out.write(ByteArray(184 - payload.size) { -1 })
        }
        fun section(pid: Int, body: ByteArray) = packet(pid, true, byteArrayOf(0) + body + crc(body))
        fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
        section(0, bytes(0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xF0, 0x00))
        val streams = listOf(0x100 to "eng", 0x101 to "fra").fold(ByteArray(0)) { acc, (pid, lang) ->
            acc + bytes(0x03, 0xE0 or (pid shr 8), pid and 0xFF, 0xF0, 6, 0x0A, 4) + lang.toByteArray() + bytes(0)
        }
        section(0x1000, bytes(0x02, 0xB0, 35, 0, 1, 0xC1, 0, 0, 0xE1, 0x00, 0xF0, 0x00) + streams)
        val audio = mp3(seconds)
        var offset = 0
        while (offset < audio.size) {
            val header = if (offset == 0) bytes(0, 0, 1, 0xC0, 0, 0, 0x80, 0x80, 5, 0x21, 0, 1, 0, 1) else bytes(0, 0, 1, 0xC0, 0, 0, 0x80, 0, 0)
            val chunk = audio.copyOfRange(offset, minOf(audio.size, offset + 184 - header.size))
            for (pid in listOf(0x100, 0x101)) packet(pid, true, header + chunk)
            offset += chunk.size
        }
        return out.toByteArray()
    }

    private lateinit var app: GrnApplication

    /** Saves the list through the app's import, from its start; returns the ids by name. */
    private fun list(): Map<String, Long> {
        File(dir, "one.mp3").writeBytes(mp3(120))
        File(dir, "two.mp3").writeBytes(mp3(120))
        File(dir, "film.mp3").writeBytes(mp3(120))
        File(dir, "languages.ts").writeBytes(ts(20))
        val url = server.url()
        val closed = java.net.ServerSocket(0).use { it.localPort }
        File(dir, "list.m3u").writeText(
            "#EXTM3U\n#EXTINF:-1 group-title=\"News\",One\n$url/one.mp3\n#EXTINF:-1 group-title=\"News\",Two\n$url/two.mp3\n" +
                "#EXTINF:-1 type=\"movie\" group-title=\"Films\",Film\n$url/film.mp3\n#EXTINF:-1 group-title=\"News\",Dead\n$url/dead.mp3\n" +
                "#EXTINF:-1 type=\"movie\" group-title=\"Films\",Languages\n$url/languages.ts\n#EXTINF:-1 group-title=\"xxx\",Locked\n$url/one.mp3\n#EXTINF:-1 group-title=\"News\",Down\nhttp://127.0.0.1:$closed/down.mp3\n" +
                "#EXTINF:-1 type=\"episode\" series-title=\"Show\" season=\"1\" episode=\"1\",Show 1\n$url/film.mp3\n" +
                "#EXTINF:-1 type=\"episode\" series-title=\"Show\" season=\"1\" episode=\"2\",Show 2\n$url/film.mp3\n"
        )
        val start = StartProgram.launch()
        ShadowDialog.getLatestDialog()?.dismiss()
        app = start.application as GrnApplication
        runBlocking { app.repository.importSource(SourceConfig("m3u", "$url/list.m3u"), null, null, null, false, "t", null) }
        return (1L..20L).mapNotNull { id -> app.repository.findChannel(id)?.let { it.name to id } }.toMap()
    }

    /** The intent runOpen builds for a row of [category] (no preview runs, so no live hand-off). */
    private fun open(id: Long, category: String?): PlayerActivity {
        val entry = app.repository.findChannel(id)!!
        val intent = Intent(app, PlayerActivity::class.java).putExtra("channel_id", id).putExtra("zap_category", category)
            .putExtra("title_identity", entry.uniqueKey())
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().windowFocusChanged(true).get()
        StartProgram.settle(80)
        return player
    }

    /**
     * Lets the app run, a [step] at a time, until [done] holds: the player loads in real time, so
     * a loaded machine takes longer. Each step moves the clock on a little, as the player's own
     * thread only looks at a load's failure on its next timed round. Fails after 60 s.
     */
    private fun waitFor(step: Duration = Duration.ofMillis(20), done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000L
        while (!done()) {
            assertTrue("waited 60 s", System.currentTimeMillis() < end)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(step)
            StartProgram.settle(4)
        }
    }

    private fun shows(activity: android.app.Activity, text: Int) = StartProgram.describe(activity).contains(activity.getString(text))

    /** Presses the player's action [label], as its options panel (MENU) offers it. */
    private fun press(activity: PlayerActivity, label: Int, rounds: Int = 40) {
        StartProgram.button(activity.optionActions, activity.getString(label)).performClick()
        StartProgram.settle(rounds)
    }

    private fun key(activity: PlayerActivity, code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        StartProgram.settle(80)
    }

    @Test
    fun liveChannelAndFilmPlay() {
        val ids = list()
        val live = open(ids.getValue("One"), "News")
        assertEquals(Player.STATE_READY, live.player!!.playbackState)
        assertTrue(live.player!!.isPlaying)
        assertTrue(shows(live, R.string.channel_next))
        val film = open(ids.getValue("Film"), "Films")
        assertEquals(Player.STATE_READY, film.player!!.playbackState)
        assertTrue(film.player!!.isPlaying)
        assertEquals(119_988L, film.player!!.duration)
    }

    @Test
    fun pauseAndMediaKeys() {
        val film = open(list().getValue("Film"), "Films")
        film.pause.performClick()
        StartProgram.settle()
        assertFalse(film.player!!.isPlaying)
        key(film, KeyEvent.KEYCODE_MEDIA_PLAY)
        assertTrue(film.player!!.isPlaying)
        key(film, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(film.player!!.playWhenReady)
    }

    @Test
    fun seekBackForwardAndRestart() {
        val film = open(list().getValue("Film"), "Films")
        press(film, R.string.jump_forward, 80)
        val forward = film.player!!.currentPosition
        assertTrue("$forward", forward >= 30_000L)
        press(film, R.string.jump_back, 80)
        assertTrue("${film.player!!.currentPosition}", film.player!!.currentPosition in 20_000L until forward - 9_000L)
        press(film, R.string.restart_playback, 80)
        assertTrue("${film.player!!.currentPosition}", film.player!!.currentPosition < 5_000L)
        assertTrue(film.player!!.isPlaying)
    }

    @Test
    fun zapUpDownAndLast() {
        val ids = list()
        val live = open(ids.getValue("One"), "News")
        press(live, R.string.channel_next, 80)
        assertEquals(ids.getValue("Two"), live.intent.getLongExtra("channel_id", -1L))
        assertEquals("Two", live.title.text.toString())
        assertTrue(live.player!!.isPlaying)
        key(live, KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals(ids.getValue("One"), live.intent.getLongExtra("channel_id", -1L))
        key(live, KeyEvent.KEYCODE_LAST_CHANNEL)
        assertEquals(ids.getValue("Two"), live.intent.getLongExtra("channel_id", -1L))
        assertEquals(ids.getValue("Two"), shadowOf(live).resultIntent.getLongExtra("channel_id", -1L))
    }

    @Test
    fun filmResumesWhereItWasLeft() {
        val ids = list()
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java).putExtra("channel_id", ids.getValue("Film")))
        val film = controller.setup().get()
        waitFor { film.player?.isPlaying == true }
        press(film, R.string.jump_forward)
        waitFor { film.player!!.currentPosition >= 30_000L }
        controller.pause().stop()
        val entry = app.repository.findChannel(ids.getValue("Film"))!!
        waitFor { (app.repository.progressOf(entry)?.position ?: 0L) >= 30_000L }
        controller.destroy()
        // On a device the activity's start follows its creation at once, before its setup has
        // loaded the film and its progress; Robolectric lets that load run in between, so the
        // test starts it once the setup is done, as the setup itself does on a device.
        val reopened = Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java).putExtra("channel_id", ids.getValue("Film"))).create()
        val again = reopened.get()
        waitFor { again.title.text.toString() == "Film" }
        reopened.start().resume()
        waitFor { again.player?.playbackState == Player.STATE_READY }
        assertTrue("${again.player!!.currentPosition}", again.player!!.currentPosition >= 30_000L)
    }

    @Test
    fun failedStreamShowsRecoveryAndRetryPlays() {
        val ids = list()
        val live = open(ids.getValue("Dead"), "News")
        waitFor { live.recoveryPanel.isShown }
        assertEquals(live.getString(R.string.playback_missing), live.status.text.toString())
        File(dir, "dead.mp3").writeBytes(mp3(60))
        live.retryPlayback.performClick()
        waitFor { !live.recoveryPanel.isShown && live.player?.isPlaying == true }
        // An unreachable server is tried again three times (1, 2 and 4 s apart), then the panel shows.
        val down = open(ids.getValue("Down"), "News")
        assertFalse(down.recoveryPanel.isShown)
        waitFor(Duration.ofMillis(500)) { down.recoveryPanel.isShown }
        assertEquals(down.getString(R.string.retry_exhausted), down.recoveryTitle.text.toString())
    }

    @Test
    fun nextEpisodePlaysTheFollowingOne() {
        // An Xtream account with a series of two episodes, staged when the series screen opens.
        fun file(path: String, text: String) = File(dir, path).apply { parentFile!!.mkdirs(); writeText(text) }
        file("player_api.json", """{"user_info":{"auth":1,"status":"Active"}}""")
        for (action in listOf("get_live_categories", "get_live_streams", "get_vod_categories", "get_vod_streams")) file("player_api/$action.json", "[]")
        file("player_api/get_series_categories.json", """[{"category_id":"7","category_name":"Shows"}]""")
        file("player_api/get_series.json", """[{"series_id":"9","name":"Show","category_id":"7","last_modified":"1700000000"}]""")
        file("player_api/get_series_info/9.json", """{"info":{"name":"Show"},"episodes":{"1":[{"id":"901","episode_num":1,"title":"Pilot","container_extension":"mp3","season":1},{"id":"902","episode_num":2,"title":"Second","container_extension":"mp3","season":1}]}}""")
        File(dir, "series/u/p").mkdirs()
        File(dir, "series/u/p/901.mp3").writeBytes(mp3(60))
        File(dir, "series/u/p/902.mp3").writeBytes(mp3(60))
        app = StartProgram.launch().application as GrnApplication
        ShadowDialog.getLatestDialog()?.dismiss()
        runBlocking { app.repository.importSource(SourceConfig("xtream", server.url(), "u", "p"), null, null, null, false, "t", null) }
        val showId = (1L..20L).first { app.repository.findChannel(it)?.kind == "series" }
        val series = Robolectric.buildActivity(SeriesActivity::class.java, Intent(app, SeriesActivity::class.java).putExtra("channel_id", showId)).setup().get()
        waitFor { StartProgram.buttons(series.rows).any { "Pilot" in it.text } }
        StartProgram.buttons(series.rows).first { "Pilot" in it.text }.performClick()
        StartProgram.settle()
        val pilot = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(series).nextStartedActivity).setup().get()
        waitFor { pilot.player?.isPlaying == true && pilot.nextEpisode.visibility == android.view.View.VISIBLE }
        press(pilot, R.string.next_episode)
        waitFor { shadowOf(pilot).peekNextStartedActivity() != null }
        val next = shadowOf(pilot).nextStartedActivity
        assertTrue(pilot.isFinishing)
        val second = Robolectric.buildActivity(PlayerActivity::class.java, next).setup().get()
        waitFor { second.player?.isPlaying == true }
        assertEquals("Second", second.title.text.toString())
        assertTrue(second.player!!.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/902.mp3"))
    }

    @Test
    fun audioChoiceIsRememberedForTheTitle() {
        // An MPEG audio decoder (Robolectric's pass-through codec), so the tracks count as playable.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.mp3.decoder").setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 32000, 1)).build()).build())
        androidx.media3.exoplayer.mediacodec.MediaCodecUtil.clearDecoderInfoCache() // earlier tests found none
        val ids = list()
        val film = open(ids.getValue("Languages"), "Films")
        press(film, R.string.audio_tracks)
        shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(2)
        StartProgram.settle()
        val again = open(ids.getValue("Languages"), "Films")
        assertEquals(listOf("fr"), again.player!!.trackSelectionParameters.preferredAudioLanguages)
        assertEquals(emptyList<String>(), open(ids.getValue("Film"), "Films").player!!.trackSelectionParameters.preferredAudioLanguages)
    }

    @Test
    fun favouriteInfoAndSleepTimer() {
        val ids = list()
        val episode = open(ids.getValue("Show 1"), null)
        press(episode, R.string.add_favorite)
        assertTrue(app.repository.isFavorite(ids.getValue("Show 1")))
        assertEquals(episode.getString(R.string.remove_favorite), episode.favorite.text.toString())
        press(episode, R.string.playback_info_title)
        assertTrue(StartProgram.describe(episode).contains(episode.getString(R.string.playback_info_audio_none)))
        ShadowDialog.getLatestDialog().dismiss()
        press(episode, R.string.sleep_timer)
        shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(0)
        StartProgram.settle()
        episode.updateSleepButton()
        assertEquals(episode.getString(R.string.sleep_timer_running, 30), episode.sleepButton.text.toString())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(31))
        assertEquals(episode.getString(R.string.sleep_timer_expired), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertTrue(episode.isFinishing)
    }

    @Test
    fun guideOptionsMenuBackAndParentalLock() {
        val ids = list()
        val live = open(ids.getValue("One"), "News")
        press(live, R.string.epg)
        val guide = shadowOf(live).nextStartedActivity
        assertEquals(GuideActivity::class.java.name, guide.component!!.className)
        assertEquals(ids.getValue("One"), guide.getLongExtra("channel_id", -1L))
        key(live, KeyEvent.KEYCODE_MENU)
        val options = ShadowDialog.getLatestDialog()
        assertTrue(options.isShowing)
        StartProgram.button(options.window!!.decorView, live.getString(R.string.channel_next)).performClick()
        StartProgram.settle(80)
        assertEquals(ids.getValue("Two"), live.intent.getLongExtra("channel_id", -1L))
        // Back on a live channel parks its player for the caller (hand-off) and leaves.
        live.onBackPressedDispatcher.onBackPressed()
        assertTrue(live.isFinishing)
        assertEquals(null, live.player)
        assertTrue(shadowOf(live).resultIntent.getStringExtra("live_handoff") != null)
        // A film's back leaves fullscreen first (the player opens in it), then the player.
        val film = open(ids.getValue("Film"), "Films")
        assertTrue(film.isFullscreen)
        film.onBackPressedDispatcher.onBackPressed()
        assertFalse(film.isFullscreen)
        assertFalse(film.isFinishing)
        film.onBackPressedDispatcher.onBackPressed()
        assertTrue(film.isFinishing)
        val locked = open(ids.getValue("Locked"), "xxx")
        assertEquals(locked.getString(R.string.parental_locked), locked.status.text.toString())
        assertEquals(null, locked.player)
        assertFalse(locked.pause.isEnabled)
    }
}
