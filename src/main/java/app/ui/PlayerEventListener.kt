/*
 * Sends the events of one ExoPlayer to the player screen and to a `PlaybackStats` object, for
 * either the main player or a secondary one. Most handlers first check `activity.player ===
 * player`, so a listener left on a replaced player stops changing the screen. Errors are sorted
 * into retryable ones, which go to `handlePlaybackFailure`, and final ones, which open the
 * recovery panel. The first real playback writes a watch receipt once, guarded by the shared
 * `startedFlag`. First-frame and seek callbacks stamp timing fields on the stats object after
 * `accumulate()` brings it up to date.
 */
package app.ui

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.backup.AppContainer
import app.home.SourceChannel
import app.iptv.PlaybackStats
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.PlayerActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * `startedFlag` is a shared Ref, so every listener holding the same Ref writes the receipt at most
 * once between them.
 */
class PlayerEventListener(
    val activity: PlayerActivity,
    val player: ExoPlayer,
    val isSecondary: Boolean,
    val controller: PlaybackStats,
    val channel: SourceChannel,
    val channelId: Long,
    val source: Pair<String?, SourceChannel>,
    val repository: AppContainer,
    val startedFlag: Ref.BooleanRef,
    val watchRecord: Triple<*, *, *>?,
    val sessionId: String?,
) : Player.Listener {

    override fun onPlayerError(error: PlaybackException) {
        activity.video.showController()
        val httpStatus = AppHelpers.getHttpStatusCode(error)
        val statusMsg = AppHelpers.getPlaybackErrorMessage(error)
        activity.retryStatusRes = statusMsg
        activity.recoveryDetailRes = statusMsg
        activity.status.setText(statusMsg)
        // With an HTTP status, only 408, 429 and 5xx retry, so 503 retries and 404 does not.
        // Without one, only the Media3 IO codes 2000, 2001 and 2002 retry: unspecified IO, network
        // connection failure and connection timeout.
        val shouldRetry = if (httpStatus != null) {
            httpStatus == 408 || httpStatus == 429 || httpStatus in 500..599
        } else {
            listOf(2001, 2002, 2000).contains(error.errorCode)
        }
        if (shouldRetry) {
            activity.handlePlaybackFailure(channel, channelId, source, controller, isSecondary, repository, player, false)
        } else if (activity.player === player) {
            activity.showRecovery(false, false)
        }
    }

    override fun onEvents(playback: Player, events: Player.Events) {
        if (activity.player === playback) {
            // The loading logo follows the player passed in, not the stored one. It shows only
            // while buffering with intent to play and while the recovery panel is hidden.
            activity.playbackLoadingLogo.visibility = if (playback.playWhenReady && playback.playbackState == Player.STATE_BUFFERING && !activity.recoveryPanel.isShown) View.VISIBLE else View.GONE
        }
        if (activity.player === player) {
            if (!isSecondary) {
                // Reports busy when the player is buffering or has an error. Reports active when
                // it wants to play and has not ended.
                controller.onStateChanged(playback.playbackState == Player.STATE_BUFFERING || playback.playerError != null, playback.playWhenReady && playback.playbackState != Player.STATE_ENDED)
            }
            if (!isSecondary) {
                activity.retryBackoff.setActive(playback.isPlaying)
            }
            // A secondary player reports to the stats only when it stops wanting to play, and then
            // always as idle.
            if (isSecondary && !playback.playWhenReady) {
                controller.onStateChanged(false, false)
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            if (!startedFlag.element) {
                val record = watchRecord
                val sid = sessionId
                // The receipt needs a record and a session, and this must still be the current
                // player on the same channel, with an intent `channel_id` equal to `channelId`.
                // The flag is set before the launch, so a later pause and resume does not write
                // again.
                if (record != null && sid != null && activity.player === player && activity.channel == channel && activity.intent.getLongExtra("channel_id", -1L) == channelId) {
                    startedFlag.element = true
                    val nowMs = System.currentTimeMillis()
                    val app = activity.application as GrnApplication
                    // PersistSettingsJob writes the receipt through the repository, with this record,
                    // channel, start time and session.
                    app.appScope.launch(block = PersistSettingsJob(app, record, channel, nowMs, sid, null) as suspend CoroutineScope.() -> Unit)
                }
            }
        }
        // The label follows `playWhenReady`, not `isPlaying`, so it reads Pause while the player
        // is buffering toward play.
        activity.pause.setText(if (player.playWhenReady) R.string.pause else R.string.play)
        // The playing or paused text is written only in READY, outside recovery and with the panel
        // hidden, so error or recovery text stays in place.
        if (player.playbackState == Player.STATE_READY && !activity.recovering && !activity.recoveryPanel.isShown) {
            activity.status.setText(if (isPlaying) R.string.playing else R.string.paused)
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        activity.pause.setText(if (playWhenReady) R.string.pause else R.string.play)
    }

    override fun onPlaybackStateChanged(state: Int) {
        // While the recovery panel is shown, it owns the status text and this handler does
        // nothing.
        if (activity.recoveryPanel.isShown) return
        // Reaching STATE_READY outside recovery cancels any pending retry and drops its messages.
        if (state == Player.STATE_READY && !activity.recovering) {
            activity.recoveryJob?.cancel(cause = null)
            activity.retryStatusRes = null
            activity.recoveryDetailRes = null
        }
        // The status is rewritten unless recovery is running with an active job. In IDLE it falls
        // back to the message `onPlayerError` stored, or to "connecting".
        if (!activity.recovering || activity.recoveryJob?.isActive != true) {
            val msg = when (state) {
                Player.STATE_READY -> if (player.playWhenReady) R.string.playing else R.string.paused
                Player.STATE_BUFFERING -> R.string.connecting
                Player.STATE_ENDED -> R.string.ended
                else -> activity.retryStatusRes ?: R.string.connecting
            }
            activity.status.setText(msg)
            // A secondary stream that ends while still meant to play, and without an error, is
            // treated as a failure and retried.
            if (state == Player.STATE_ENDED && isSecondary) {
                if (player.playWhenReady && player.playerError == null) {
                    activity.handlePlaybackFailure(channel, channelId, source, controller, isSecondary, repository, player, false)
                }
            }
            if (state == Player.STATE_ENDED && activity.nextEpisode.visibility == View.VISIBLE) {
                activity.status.setText(R.string.ended_next_available)
                // Focus moves to the options button only when the screen is resumed with window
                // focus and focus was on the pause button or the video. Focus on any other control
                // is left alone.
                if (activity.player === player && activity.hasWindowFocus() &&
                    activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                    (activity.currentFocus === activity.pause || activity.video.hasFocus())
                ) {
                    activity.optionsButton.requestFocus()
                }
            }
        }
    }

    override fun onRenderedFirstFrame() {
        if (activity.player !== player) return
        // `accumulate()` runs first so the timing fields read below are current.
        controller.accumulate()
        // Only the first rendered frame is stamped, since `seekStartMs` is then still null. It
        // copies `idleMs` into `seekStartMs` and `ready` into `ended`.
        if (!controller.released && controller.seekStartMs == null) {
            controller.seekStartMs = controller.idleMs
            controller.ended = controller.ready
        }
        if (activity.focusRestore != null) {
            // Focus restore is posted to the video view, so it runs after the current frame
            // callback returns.
            activity.video.post { activity.restoreFocus(true) }
        }
    }

    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
        // Only seeks and seek adjustments are counted.
        if (activity.player !== player || (reason != Player.DISCONTINUITY_REASON_SEEK && reason != Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT)) return
        controller.accumulate()
        // A seek is stamped only after the first frame has set `seekStartMs`. Seeks before first
        // render are ignored.
        if (!controller.released && controller.seekStartMs != null) {
            controller.seekRequestMs = controller.lastUpdateMs
        }
    }
}
