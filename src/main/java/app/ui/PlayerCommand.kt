/*
 * Runs one player-screen action chosen by an integer kind bound at construction, with the
 * PlayerActivity as its only state. The actions include refreshing controls, reloading or stepping
 * the channel, seeking, opening the guide, and building a playback-info or sleep-timer dialog.
 * Several kinds share a branch, for example 4 and 14 both finish the activity. The result type
 * depends on the kind: most branches give Unit, 12 a Boolean, 19 a SpacingDecoration and 20 the
 * view state, so a caller must know which kind it built. Channel loads go through a parental check
 * before a ChannelTask is launched in the activity's lifecycle scope.
 */
package app.ui

import androidx.media3.common.C
import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.iptv.TimeoutTimer
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.GuideActivity
import dev.valvitix.prototype.PlayerActivity
import java.text.NumberFormat
import java.util.WeakHashMap
import kotlinx.coroutines.launch

/**
 * Any kind not matched below falls to the else branch, which reloads the channel with ChannelTask
 * mode 0.
 */
class PlayerCommand(
    val activity: PlayerActivity,
    val kind: Int,
) : () -> Any? {

    override operator fun invoke(): Any? {
        return when (kind) {
            0 -> activity.togglePlayback(true, seekToStart = true)

            1 -> {
                // Reads the id from the launching intent, or -1 when it is absent. When the
                // activity has no channel, nothing happens and Unit is returned.
                val channelId = activity.intent.getLongExtra("channel_id", -1L)
                val channel = activity.channel
                if (channel != null) {
                    // A channel that fails the parental check shows the lock and is not loaded.
                    if (!activity.isChannelAllowed(channel)) activity.showParentalLock()
                    else activity.lifecycleScope.launch { PlayerUpdateLambda(1, channelId, activity, channel)() }
                }
                Unit
            }

            2 -> {
                // The dialog is only built while the activity is at least started and its channel
                // is allowed. A null channel makes the let yield null, and null != true, so that
                // case returns as well.
                if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) || activity.channel?.let(activity::isChannelAllowed) != true) return Unit
                // accumulate() runs on the stats object before any field is read. With no stats
                // object, no dialog appears.
                val stats = activity.playbackStats?.apply { accumulate() } ?: return Unit
                val liveStart = stats.seekStartMs
                val waitCount = stats.waitCount
                val waitMs = stats.waitMs
                val errors = stats.errors
                val rebufferCount = stats.rebufferCount
                val rebufferMs = stats.rebufferMs
                val seekCount = stats.seekCount
                val seekMs = stats.seekMs
                // Closed stats show the continued text. Otherwise seekStartMs is formatted, or the
                // no-frame text is used when it is null.
                val currentTime =
                    if (stats.closed) activity.getString(R.string.playback_info_continued)
                    else liveStart?.let(activity::formatSeconds) ?: activity.getString(R.string.playback_info_no_frame)
                val player = activity.player
                val size = player?.videoSize
                val activeFormat = player?.videoFormat
                // Each dimension prefers a positive videoSize value and falls back to the
                // format's. For example, a videoSize width of 0 and a format width of 1920 gives
                // 1920. If either side stays null, the no-frame text is shown.
                val videoWidth = size?.width?.takeIf { it > 0 } ?: activeFormat?.width?.takeIf { it > 0 }
                val videoHeight = size?.height?.takeIf { it > 0 } ?: activeFormat?.height?.takeIf { it > 0 }
                val resolution =
                    if (videoWidth == null || videoHeight == null) activity.getString(R.string.playback_info_no_frame)
                    else "$videoWidth × $videoHeight"
                // Decoder names come from TrackerRegistry's weak map, keyed by the player
                // instance. A missing entry gives null, so the decoder parts drop out of both
                // lines.
                val tracker = activity.player?.let { TrackerRegistry.trackers[it] }
                val videoDescriptionParts = listOf(activeFormat?.sampleMimeType, activeFormat?.codecs, tracker?.videoDecoderName)
                // Nulls are skipped and the rest joined with " · ". For example, "video/avc", null
                // and "c2.dec" gives "video/avc · c2.dec". If all three are null the result is
                // empty, and ifBlank substitutes the no-frame text.
                val videoDescription = videoDescriptionParts.filterNotNull().joinToString(" · ").ifBlank { activity.getString(R.string.playback_info_no_frame) }
                val video = activity.getString(R.string.playback_info_video, videoDescription)
                val audio = activity.player?.audioFormat?.let { format ->
                    val codec = AppHelpers.getCodecName(format.sampleMimeType) ?: format.sampleMimeType ?: "?"
                    val cn = AppHelpers.formatChannelLayout(format.channelCount.takeIf { it > 0 }, activity.channelLabels())
                    // Formats the sample rate in kHz with at most one fraction digit in the
                    // default locale, so 44100 gives 44.1 and 48000 gives 48. A rate of zero or
                    // less omits this part.
                    val sr = format.sampleRate.takeIf { it > 0 }?.let { "${NumberFormat.getNumberInstance().apply { maximumFractionDigits = 1 }.format(it / 1000.0)} kHz" }
                    val ar = tracker?.audioDecoderName
                    activity.getString(R.string.playback_info_audio, listOfNotNull(codec, cn, sr, ar).joinToString(" · "))
                } ?: activity.getString(R.string.playback_info_audio_none)
                // The previous dialog is dismissed and cleared first, so trackDialog refers to at
                // most one dialog.
                activity.trackDialog?.dismiss()
                activity.trackDialog = null
                val dialog = DialogViews.createDialogBuilder(activity)
                    .setTitle(R.string.playback_info_title)
                    .setMessage(
                        activity.getString(R.string.playback_info_resolution, resolution) + "\n" +
                            video + "\n" +
                            audio + "\n\n" +
                            activity.getString(
                                R.string.playback_info_body,
                                currentTime,
                                waitCount,
                                activity.formatSeconds(waitMs),
                                errors,
                                seekCount,
                                activity.formatSeconds(seekMs),
                                rebufferCount,
                                activity.formatSeconds(rebufferMs),
                            )
                    )
                    .setPositiveButton(android.R.string.ok, null)
                    .let { DialogViews.createAndShow(it) }
                activity.trackDialog = dialog
                // The field is cleared only if it still holds this dialog, so dismissing an older
                // dialog never clears a newer one.
                dialog.setOnDismissListener { if (activity.trackDialog === dialog) activity.trackDialog = null }
                Unit
            }

            3 -> {
                if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return Unit
                val sleepTimer = (activity.application as GrnApplication).sleepSession
                val presets = TimeoutTimer.PRESETS
                val labels = presets.map { activity.getString(R.string.sleep_timer_minutes, it) }
                val timer = sleepTimer.target as TimeoutTimer
                // The deadline is read under the timer's own lock. A cancel entry is offered only
                // when a deadline is set.
                val hasDeadline = synchronized(timer) { timer.deadline != null }
                // An index below presets.size starts that preset. The only higher index is the
                // appended cancel entry, so with three presets index 3 cancels the timer.
                DialogViews.createAndShow(
                    DialogViews.createDialogBuilder(activity)
                        .setTitle(R.string.sleep_timer_title)
                        .setItems(
                            (labels + if (hasDeadline) listOf(activity.getString(R.string.sleep_timer_cancel)) else emptyList())
                                .toTypedArray(),
                            ChoiceClickListener(presets, sleepTimer, activity, 5),
                        )
                        .setNegativeButton(android.R.string.cancel, null),
                )
                Unit
            }

            // Paired kinds share the same action.
            4, 14 -> activity.finish()

            // The argument is the channel step: -1 goes back, 1 goes forward, 0 is used by kinds 7
            // and 18.
            5, 16 -> activity.queueChannelSwitch(-1)

            6, 17 -> activity.queueChannelSwitch(1)

            7, 18 -> activity.queueChannelSwitch(0)

            8 -> activity.togglePlayback()

            9, 25 -> activity.showTrackDialog(C.TRACK_TYPE_AUDIO)

            10, 26 -> activity.showTrackDialog(C.TRACK_TYPE_TEXT)

            11 -> {
                // Goes through the favorite view's own click handling instead of changing state
                // directly.
                activity.favorite.performClick()
                Unit
            }

            // Gives false when there is no player.
            12 -> activity.player?.isPlaying == true

            13, 21 -> activity.togglePlayback(true, forceReload = true)

            15 -> activity.setFullscreen(!activity.isFullscreen, true)

            // Returns a decoration whose spacing is 32 dp converted to pixels for this activity.
            19 -> SpacingDecoration(DialogViews.dpToPx(activity, 32))

            20 -> activity.controllerTimeout

            22 -> {
                // Skipped when the activity is already finishing, so the expiry toast is not shown
                // a second time.
                if (!activity.isFinishing) {
                    Toast.makeText(activity, R.string.sleep_timer_expired, Toast.LENGTH_LONG).show()
                    activity.finish()
                }
                Unit
            }

            23 -> {
                val player = activity.player
                if (player != null && activity.isCurrentPlayer(player)) {
                    // Rewinds 10 seconds and clamps at zero, so a position of 4000 seeks to 0.
                    val target = player.currentPosition - 10_000L
                    player.seekTo(if (target >= 0L) target else 0L)
                }
                Unit
            }

            24 -> {
                val player = activity.player
                if (player != null && activity.isCurrentPlayer(player)) {
                    // Skips ahead 30 seconds, clamped to the duration only when that is positive.
                    // For example, 50000 against 60000 seeks to 60000, while an unknown duration
                    // leaves the target unclamped.
                    var target = player.currentPosition + 30_000L
                    if (player.duration > 0L) {
                        val duration = player.duration
                        if (target > duration) target = duration
                    }
                    player.seekTo(target)
                }
                Unit
            }

            // Opens the guide with the same channel_id, or -1 when the intent has none.
            27 -> activity.startActivity(
                Intent(activity, GuideActivity::class.java)
                    .putExtra("channel_id", activity.intent.getLongExtra("channel_id", -1L)),
            )

            else -> {
                // Same flow as kind 1, but launches ChannelTask with mode 0.
                val channelId = activity.intent.getLongExtra("channel_id", -1L)
                val channel = activity.channel
                if (channel != null) {
                    if (!activity.isChannelAllowed(channel)) activity.showParentalLock()
                    else activity.lifecycleScope.launch { PlayerUpdateLambda(0, channelId, activity, channel)() }
                }
                Unit
            }
        }
    }
}
