/*
 * Maps integer action codes from the player screen to operations on a PlayerActivity: seeking,
 * play/pause, fullscreen, track selection, channel switching, favorites, the sleep-timer menu and
 * a playback-info dialog. Each PlayerActions instance is bound to one activity and one code, and
 * invoking it runs that code's branch. Most branches return Unit, but a few act as queries and
 * return a value instead: a Spacing, the controller show timeout, or whether the player is
 * playing. Seek branches first check that the player is still the activity's current one, and
 * dialog branches return early unless the activity is at least STARTED.
 */
package app.player.listeners

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import app.ui.DialogViews
import com.valvitix.direct.R
import core.SleepTimer
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.GuideActivity
import dev.valvitix.prototype.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.NumberFormat
import java.util.WeakHashMap

/**
 * Implements () -> Any? so one instance can be passed wherever a no-argument function is expected;
 * callers that read the result must know that only codes 20, 21 and 13 return something other than
 * Unit, and every unlisted code opens the guide.
 */
class PlayerActions(val activity: PlayerActivity,
                    val action: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (action) {
            20 -> return Spacing(DialogViews.dpToPx(activity, 32))
            25 -> { // Seek back 10 s, not before the start.
                val player = activity.player
                if (player != null && activity.isPlayerCurrent(player)) {
                    // Example: at 4000 ms this gives -6000, which is clamped to 0, so seekTo never
                    // receives a negative position.
                    var position = player.currentPosition - 10000
                    if (position < 0)
                        position = 0
                    player.seekTo(position)
                }
            }
            26 -> { // Seek forward 30 s, not past the end when the duration is known.
                val player = activity.player
                if (player != null && activity.isPlayerCurrent(player)) {
                    var position = player.currentPosition + 30000
                    // Media3 reports an unknown duration as a negative value (C.TIME_UNSET), so
                    // the target is left unclamped then; example: at 50000 ms with a 70000 ms
                    // duration, 80000 is clamped to 70000.
                    if (player.duration > 0) {
                        val duration = player.duration
                        if (position > duration)
                            position = duration
                    }
                    player.seekTo(position)
                }
            }
            // Returns the timeout itself, so this code is a query rather than a command.
            21 -> return activity.controllerShowTimeoutMs
            22 -> activity.setFullscreen(!activity.fullscreen, true)
            23 -> {
                // Sleep timer expired.
                if (!activity.isFinishing) {
                    Toast.makeText(activity, R.string.sleep_timer_expired, Toast.LENGTH_LONG).show()
                    activity.finish()
                }
            }
            14 -> {
                // Hide the long-wait notice and re-arm its timer.
                activity.longWaitBlock.visibility = View.GONE
                // Removing before posting leaves only one pending longWaitRunnable, so the notice
                // comes back 12 s after this action and not earlier from an older post.
                activity.video.removeCallbacks(activity.longWaitRunnable)
                activity.longWaitActive = true
                activity.video.postDelayed(activity.longWaitRunnable, 12000)
                activity.togglePlayPause(true, fromUser = true)
            }
            24 -> activity.togglePlayPause(true, fromUser = true)
            16 -> activity.togglePlayPause(true, fromUser = true)
            15 -> activity.togglePlayPause(null)
            1 -> activity.togglePlayPause(true, prepare = true)
            27 -> activity.showTrackSelection(C.TRACK_TYPE_AUDIO)
            28 -> activity.showTrackSelection(C.TRACK_TYPE_TEXT)
            3 -> { // video info
                // No dialog is built once the activity has dropped below STARTED.
                if (activity.lifecycle.currentState < Lifecycle.State.STARTED) return Unit
                val channel = activity.channel
                // A channel that fails isChannelAccessible gets no info dialog at all, and neither
                // does a missing channel or missing stats.
                if (channel == null || !activity.isChannelAccessible(channel)) return Unit
                val stats = activity.playbackStats ?: return Unit
                stats.update()
                // First frame.
                val firstFrameMs = stats.firstFrameMs
                // A continued session takes precedence over a measured first-frame time; with
                // neither, the no-frame text is shown.
                val firstFrame: String = when {
                    stats.continued -> activity.getString(R.string.playback_info_continued)
                    firstFrameMs != null -> activity.formatSeconds(firstFrameMs.toLong())
                    else -> activity.getString(R.string.playback_info_no_frame)
                }
                // Resolution: the decoded video size first, else the video format's, ignoring
                // values that are not positive.
                val player = activity.player
                val videoSize = player?.videoSize
                val videoFmt = player?.videoFormat
                // Each dimension falls back on its own; example: a videoSize of 0 × 0 before the
                // first frame falls back to a format of 1920 × 1080, giving "1920 × 1080".
                val w = videoSize?.width?.takeIf { it > 0 } ?: videoFmt?.width?.takeIf { it > 0 }
                val h = videoSize?.height?.takeIf { it > 0 } ?: videoFmt?.height?.takeIf { it > 0 }
                val resolution = if (w != null && h != null) "$w × $h"
                    else activity.getString(R.string.playback_info_no_frame)
                // Video track details: mime type, codecs and the labels registered for this player.
                val track = player?.let {
                    (PlayerInfoRegistry.labels.byPlayer as WeakHashMap<*, *>)[it] as TrackLabels?
                }
                // Null parts are dropped, so the joined text holds zero to three items separated
                // by " · "; when all are missing the empty result is replaced by the no-frame text
                // below.
                var vText = listOfNotNull(
                        videoFmt?.sampleMimeType,
                        videoFmt?.codecs,
                        track?.videoTrackInfo
                    ).joinToString(" · ")
                if (vText.isBlank())
                    vText = activity.getString(R.string.playback_info_no_frame)
                val video = activity.getString(R.string.playback_info_video, vText)
                // Audio.
                val audio: String
                val audioFmt = player?.audioFormat
                if (audioFmt != null) {
                    // The readable mime label is preferred, then the raw mime type, then a
                    // question mark.
                    val mime = TextFormat.mimeLabel(audioFmt.sampleMimeType) ?: audioFmt.sampleMimeType ?: "?"
                    val cc = audioFmt.channelCount
                    val labels = activity.buildTrackLabels()
                    // A channel count of zero or less is passed as null rather than as a number.
                    val channels = TextFormat.channelsLabel(if (cc > 0) cc else null, labels)
                    val sr = audioFmt.sampleRate
                    // Example: 44100 Hz becomes "44.1 kHz" and 48000 Hz becomes "48 kHz"; the
                    // default locale's number format is used, so some locales show a decimal
                    // comma.
                    val rate = if (sr > 0) NumberFormat.getNumberInstance().apply {
                            maximumFractionDigits = 1
                        }.format(sr / 1000.0) + " kHz" else null
                    audio = activity.getString(R.string.playback_info_audio,
                            listOfNotNull(mime, channels, rate, track?.audioTrackInfo)
                                .joinToString(" · "))
                } else {
                    // With no audio format, a non-null reason from describeUnsupportedAudio
                    // selects the unplayable text, otherwise the no-audio text is used.
                    val unplayable = activity.player?.let { PlayerActivity.describeUnsupportedAudio(it) }
                    audio = if (unplayable != null)
                        activity.getString(R.string.playback_info_audio_unplayable, unplayable)
                    else
                        activity.getString(R.string.playback_info_audio_none)
                }
                // Replace any info dialog still showing.
                activity.infoDialog?.dismiss()
                activity.infoDialog = null
                val dialog = DialogViews.createAndShow(
                    DialogViews.createDialogBuilder(activity).setTitle(R.string.playback_info_title)
                        .setMessage(activity.getString(R.string.playback_info_resolution,
                                resolution) + "\n" +
                                video + "\n" + audio + "\n\n" +
                                activity.getString(R.string.playback_info_body,
                                        firstFrame,
                                        stats.stallCount, activity.formatSeconds(stats.stallMs),
                                        stats.reconnectCount,
                                        stats.waitCount, activity.formatSeconds(stats.waitMs),
                                        stats.dropCount, activity.formatSeconds(stats.dropMs))
                        )
                        .setPositiveButton(android.R.string.ok, null))
                activity.infoDialog = dialog
                // The listener clears the field only while it still holds this dialog, so
                // dismissing an older dialog cannot null out a newer one stored in its place.
                dialog.setOnDismissListener {
                    if (activity.infoDialog === dialog) activity.infoDialog = null
                }
            }
            4 -> { // Sleep timer: offer the durations, plus cancel while a timer is pending.
                if (activity.lifecycle.currentState < Lifecycle.State.STARTED) return Unit
                val appServices = (activity.application as GrnApplication).appServices
                val options = SleepTimer.options
                val items = options.map { activity.getString(R.string.sleep_timer_minutes, it) }.toMutableList()
                val sleepSvc = appServices.sleepTimer
                // Reads pending while holding the sleep timer's monitor, so the check is ordered
                // with any other code that synchronizes on the same object.
                val armed = synchronized(sleepSvc) { sleepSvc.pending != null }
                // The cancel item is appended only when a timer is pending, so it always sits at
                // index options.size, right after the durations.
                if (armed) items += listOf(activity.getString(R.string.sleep_timer_cancel))
                DialogViews.createAndShow(
                    DialogViews.createDialogBuilder(activity).setTitle(R.string.sleep_timer_title)
                        .setItems(items.toTypedArray()) { _, which ->
                            if (which < options.size) appServices.sleepTimer.arm(activity, options[which])
                            else appServices.sleepTimer.disarm()
                        }
                        .setNegativeButton(android.R.string.cancel, null))
            }
            17 -> activity.finish()
            0 -> { // fav
                // The id and the lock check below both come from the activity's current channel
                // object.
                val favoriteChannel = activity.channel ?: return Unit
                val channelId = favoriteChannel.id
                if (!activity.isChannelAccessible(favoriteChannel))
                    activity.showParentalLock()
                else
                    activity.lifecycleScope.launch {
                        val browseRepo = (activity.application as GrnApplication).appServices.bootstrap.repository()
                        // The lookup runs on the IO dispatcher; if no channel is found the
                        // favorite flag is left as it was, otherwise it is inverted.
                        val fav = withContext(Dispatchers.IO) { browseRepo.getChannel(channelId)?.favorite }
                        if (fav != null)
                            browseRepo.setFavorite(channelId, !fav)
                    }
            }
            12 -> activity.favorite.performClick()
            18 -> activity.changeChannel(-1)
            19 -> activity.changeChannel(1)
            13 -> return activity.player?.isPlaying == true
            2 -> { // next
                val fromChannel = activity.channel ?: return Unit
                val channelId = fromChannel.id
                if (!activity.isChannelAccessible(fromChannel))
                    activity.showParentalLock()
                else {
                    activity.lifecycleScope.launch {
                        val browseRepo = (activity.application as GrnApplication).appServices.bootstrap.repository()
                        // The next channel is requested with the current channel's group id; when
                        // none comes back nothing changes.
                        browseRepo.getNextChannel(channelId, fromChannel.channelGroupId)?.let { channel ->
                            PlayerState.channelId = channel.id
                            // The new id is recorded regardless, but the channel and playback
                            // switch only while STARTED, because the coroutine may resume after
                            // the activity has left the foreground.
                            if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                                PlayerState.channel = channel
                                activity.play(channel.url, true, channel.id)
                            }
                        }
                    }
                }
            }
            11 -> activity.showTrackSelection(C.TRACK_TYPE_TEXT)
            6 -> activity.changeChannel(-1)
            10 -> activity.showTrackSelection(C.TRACK_TYPE_AUDIO)
            5 -> activity.finish()
            9 -> activity.changeChannel(0)
            8 -> activity.changeChannel(0)
            7 -> activity.changeChannel(1)
            else -> activity.startActivity(Intent(activity, GuideActivity::class.java)
                    .putExtra("channel_id",
                              activity.intent.getLongExtra("channel_id", -1L)))
        }
        return Unit
    }
}
