/*
 * Polls once a second on one ExoPlayer to spot stalled playback and drive the activity's recovery
 * state, and stops when the scope is cancelled or the activity switches to another player. On each
 * tick where playback is wanted, not suppressed and the recovery panel is hidden, it derives two
 * durations from its ElapsedTracker instances using the media item index, the clock and the
 * position. It then updates a sticky stuck flag, reports to the controller, switches the retry
 * backoff, clears recovery state once playback moves again, and calls handlePlaybackFailure after
 * 12000 ms. Otherwise it resets its trackers and reports healthy.
 */
package app.ui

import android.os.SystemClock
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.backup.AppContainer
import app.home.SourceChannel
import app.iptv.ElapsedTracker
import app.iptv.PlaybackStats
import com.valvitix.direct.R
import dev.valvitix.prototype.PlayerActivity
import kotlinx.coroutines.isActive

class RecoveryWatchdog(
    private val activity: PlayerActivity,
    private val player: ExoPlayer,
    private val controller: PlaybackStats,
    private val channel: SourceChannel,
    private val delayMs: Long,
    private val dir: Pair<String?, SourceChannel>,
    private val playActionEndCallback: Boolean,
    private val container: AppContainer,
) {
    suspend fun run(scope: kotlinx.coroutines.CoroutineScope) {
        val stallTracker = ElapsedTracker()
        val retryTracker = ElapsedTracker()
        // Kept across ticks, so one long rebuffer marks playback stuck until it is renewed.
        var stuck = false
        // Counts consecutive ticks of unstuck playback.
        var reconciled = 0
        while (scope.isActive) {
            kotlinx.coroutines.delay(1000)
            // Identity check: once the activity has replaced its player, this watchdog ends for
            // good.
            if (activity.player !== player) return
            val p = player
            // A suppression reason of 0 is Player.PLAYBACK_SUPPRESSION_REASON_NONE.
            val healthy = p.playWhenReady && p.playbackSuppressionReason == 0
            var remaining = false
            if (healthy && !activity.recoveryPanel.isShown) {
                remaining = true
                val nowMs = SystemClock.elapsedRealtime()
                val idx = p.currentMediaItemIndex
                val stallMs = stallTracker.elapsedSince(idx, nowMs, p.currentPosition)
                val rebufferMs = retryTracker.elapsedSince(idx, nowMs, p.currentPosition)
                val renewed = player.isPlaying &&
                    p.playbackState == Player.STATE_READY && rebufferMs == 0L
                // Once stuck, stay stuck until playback renews; otherwise a rebuffer
                // of 2 s or more, or a running retry, marks playback as stuck.
                stuck = when {
                    // Example: already stuck with rebufferMs 500 is not renewed, so it stays
                    // stuck; not stuck with rebufferMs 2500 becomes stuck.
                    stuck -> !renewed
                    rebufferMs >= 2000L -> true
                    else -> activity.recoveryJob?.isActive == true
                }
                if (!stuck && player.isPlaying) {
                    // At one tick per second, about 30 s of unstuck playback clears the gate's
                    // auto-resume counters once. The count keeps rising past 30, so the reset does
                    // not repeat until a stuck or paused tick sets it back to 0.
                    if (++reconciled == 30) {
                        val gate = activity.networkGate
                        // The lock on the gate makes the three fields change together for any code
                        // that also synchronizes on it.
                        synchronized(gate) {
                            gate.autoResumes = 0
                            gate.lastAutoResumeAt = null
                            gate.onlineSince = null
                        }
                    }
                } else reconciled = 0
                controller.onStateChanged(stuck, true)
                activity.retryBackoff.setActive(player.isPlaying && stallMs == 0L)
                if (activity.recovering &&
                    player.isPlaying &&
                    stallMs == 0L
                ) {
                    // Playback progresses again and no retry is running: clear the
                    // recovery state and show the playing status.
                    if (activity.recoveryJob?.isActive != true) {
                        activity.recovering = false
                        activity.retryStatusRes = null
                        activity.recoveryDetailRes = null
                        activity.status.setText(R.string.playing)
                    }
                }
                if (stallMs >= 12000L &&
                    p.playerError == null
                ) {
                    // A retry already running or retries already used up both block a second
                    // reconnect.
                    val busy = activity.recoveryJob?.isActive == true ||
                        activity.retryStatusRes == R.string.retry_exhausted
                    if (!busy) {
                        // Stalled for 12 s without a player error: start a reconnect.
                        activity.recovering = true
                        stallTracker.startTime = null
                        activity.handlePlaybackFailure(channel, delayMs, dir, controller, playActionEndCallback, container, player, true)
                    }
                }
            }
            // This is reached when playback is not wanted, is suppressed, or the recovery panel is
            // shown.
            if (!(remaining)) {
                stallTracker.startTime = null
                // The retry tracker and the stuck flag are only reset when playback is unhealthy;
                // a shown panel alone keeps them.
                if (!(healthy)) {
                    retryTracker.startTime = null
                    stuck = false
                }
                activity.retryBackoff.setActive(false)
                // Passes healthy as both arguments.
                controller.onStateChanged(healthy, healthy)
            }
        }
    }
}
