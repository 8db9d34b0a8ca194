/*
 * Reacts to one player's events for PlayerActivity by updating the status text, pause label,
 * loading logo and progress controls, feeding timings into PlaybackStats, and retrying or opening
 * the recovery panel on errors. Each listener is bound to one player, channel and source. Most
 * handlers first check that activity.player is still that player, so a replaced player's callbacks
 * leave the screen alone. reportedRef is shared with whoever built the listener, so the watch
 * record is written at most once for everything holding that reference.
 */
package app.player.listeners

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.media3.common.BasePlayer
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.valvitix.direct.R
import dev.valvitix.prototype.catalog.SourceRequest
import dev.valvitix.prototype.channels.Channel
import dev.valvitix.prototype.stats.PlaybackStats
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class PlaybackListener(
    val activity: PlayerActivity,
    val player: ExoPlayer,
    val isLive: Boolean,
    val tracker: PlaybackStats,
    val channel: Channel,
    val channelId: Long,
    val sourceInfo: Pair<*, *>,
    val loader: SourceRequest,
    val reportedRef: Ref.BooleanRef,
    val mediaEntry: q6.m_2?,
    val mediaId: String?
) : Player.Listener {
    /**
     * The message is shown at once and kept in both errorMessageRes and lastErrorRes, so later
     * state changes can show it again.
     */
    override fun onPlayerError(error: PlaybackException) {
        activity.run {
            val player = this@PlaybackListener.player
            video.h()
            val status = error.statusCode()
            val messageRes = error.messageRes()
            errorMessageRes = messageRes
            lastErrorRes = errorMessageRes
            this@PlaybackListener.activity.status.setText(messageRes)
            // 408, 429 and any 5xx retry; for example 503 retries, while 404 neither retries nor
            // falls back to the error codes below.
            val isRetriableHttpError = status == 408 || status == 429 || status != null && status in 500..599
            // An HTTP status, when present, decides alone; otherwise the network error codes do
            val shouldRetry = if (status != null) isRetriableHttpError else error.errorCode in listOf(2001, 2002, 2000)
            if (shouldRetry) {
                PlayerActivity.handleRetry(activity, this@PlaybackListener.channel, channelId, sourceInfo, tracker, isLive, loader, player, false)
            } else if (activity.player === player) {
                showRecoveryPanel(false, false)
            }
        }
    }

    /**
     * Runs only when nothing else owns the status line: no switch in progress, no recovery panel
     * and no stored error.
     */
    override fun onTracksChanged(tracks: Tracks) {
        if (activity.player === player && (player as ExoPlayer).playbackState == 3 && player.playWhenReady &&
            !activity.switching && !activity.recoveryPanel.isShown && activity.errorMessageRes == null
        ) {
            PlayerActivity.updateAudioStatus(activity, player)
        }
    }

    /**
     * The player parameter shadows the field, so the first block tests the player that raised the
     * events and the second tests the one this listener was built for.
     */
    override fun onEvents(player: Player, events: Player.Events) {
        if (activity.player === player) {
            val playback = player as ExoPlayer
            val impl = playback as ExoPlayer
            val buffering = impl.playWhenReady && impl.playbackState == 2 && !activity.recoveryPanel.isShown
            activity.playbackLoadingLogo.visibility = if (buffering) View.VISIBLE else View.GONE
            // loadingLogoShown stops the task being posted twice; it fires only after 12 seconds
            // of unbroken buffering, because leaving buffering removes it.
            if (buffering && !activity.loadingLogoShown) {
                activity.loadingLogoShown = true
                activity.video.postDelayed(activity.loadingLogoTask, 12_000L)
            } else if (!buffering && activity.loadingLogoShown) {
                activity.loadingLogoShown = false
                activity.video.removeCallbacks(activity.loadingLogoTask)
            }
            if (!buffering) activity.longWaitBlock.visibility = View.GONE
            val progressVisibility = if (impl.i0() != -9223372036854775807L && !(playback as BasePlayer).V()) View.VISIBLE else View.GONE
            for (controlId in listOf(R.id.exo_progress, R.id.exo_time)) {
                // Visibility is written only when it differs, so unchanged controls are not
                // touched on every event.
                activity.video.findViewById<View?>(controlId)?.takeIf { it.visibility != progressVisibility }?.visibility = progressVisibility
            }
        }
        if (activity.player === this.player) {
            // On-demand playback reports buffering, playing and volume on every event; live
            // playback reports only a stop, once playWhenReady turns false.
            if (!isLive) {
                tracker.updateState(player.playbackState == 2 || player.playerError != null, player.playWhenReady && player.playbackState != 4)
            }
            if (!isLive) {
                activity.volumeTracker.update(player.isPlaying)
            }
            if (isLive && !player.playWhenReady) {
                tracker.updateState(false, false)
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying && !reportedRef.element && mediaEntry != null && mediaId != null &&
            activity.player === player && activity.channel == channel &&
            activity.intent.getLongExtra("channel_id", -1L) == channelId
        ) {
            // The flag is set before launching, so a second isPlaying callback cannot start
            // another record.
            reportedRef.element = true
            val timestamp = System.currentTimeMillis()
            val application = activity.application as GrnApplication
            application.appScope.launch {
                mediaEntry.recordWatch(application, channel, timestamp, mediaId)
            }
        }
        activity.pause.setText(if ((player as ExoPlayer).playWhenReady) R.string.pause else R.string.play)
        // Audio info or the paused text is shown only when playbackState is 3 and no switch or recovery
        // panel owns the status line.
        if (player.playbackState == 3 && !activity.switching && !activity.recoveryPanel.isShown) {
            if (isPlaying) {
                PlayerActivity.updateAudioStatus(activity, player)
            } else {
                activity.status.setText(R.string.paused)
            }
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        activity.pause.setText(if (playWhenReady) R.string.pause else R.string.play)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        activity.run {
            val player = this@PlaybackListener.player
            if (recoveryPanel.isShown) return
            // Reaching state 3 outside a switch clears the old error, so a later state falls back
            // to connecting instead of the stale message.
            if (playbackState == 3 && !switching) {
                pendingJob?.cancel(null)
                errorMessageRes = null
                lastErrorRes = null
            }
            // During a switch with an active pending job the status belongs to the switch, so
            // nothing below runs.
            if (switching && pendingJob?.isActive == true) return
            status.setText(when (playbackState) {
                2 -> R.string.connecting
                3 -> if ((player as ExoPlayer).playWhenReady) R.string.playing else R.string.paused
                4 -> R.string.ended
                else -> errorMessageRes ?: R.string.connecting
            })
            if (playbackState == 3 && (player as ExoPlayer).playWhenReady) PlayerActivity.updateAudioStatus(activity, player)
            // A live stream that ends while playWhenReady is true and playerError is null is retried on the same
            // source.
            if (playbackState == 4 && isLive && (player as ExoPlayer).playWhenReady && player.playerError == null) {
                PlayerActivity.handleRetry(activity, this@PlaybackListener.channel, channelId, sourceInfo, tracker, isLive, loader, player, false)
            }
            if (playbackState == 4 && nextEpisode.visibility == View.VISIBLE) {
                status.setText(R.string.ended_next_available)
                // Focus moves only while the activity is resumed and focused and focus sits on
                // pause or the video, so focus elsewhere is not pulled away.
                if (activity.player === player && activity.hasWindowFocus() &&
                    lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                    (currentFocus == pause || video.hasFocus())
                ) {
                    optionsButton.requestFocus()
                }
            }
        }
    }

    override fun onRenderedFirstFrame() {
        if (activity.player === player) {
            tracker.refresh()
            // Stamped once, after refresh() so playTime and stallTime are current; a stopped
            // tracker keeps them null.
            if (!tracker.stopped && tracker.firstFrameTime == null) {
                tracker.firstFrameTime = tracker.playTime
                tracker.firstFrameStallTime = tracker.stallTime
            }
            // Posting runs the focus restore after this callback returns rather than inside it.
            activity.pendingFocusRestore?.let { activity.video.post { it.applyFromActivity(activity) } }
        }
    }

    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
        // 1 and 2 are the seek and seek-adjustment discontinuity reasons
        if (activity.player === player && (reason == 1 || reason == 2)) {
            tracker.refresh()
            // Seeks before the first frame are skipped, since firstFrameTime is still null then.
            if (!tracker.stopped && tracker.firstFrameTime != null) {
                tracker.discontinuityTime = tracker.lastRefreshTime
            }
        }
    }
}
