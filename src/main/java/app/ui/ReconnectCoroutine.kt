/*
 * Retries a failed stream after a backoff: shows the attempt on status, waits, reloads the
 * channel's source pair on the IO dispatcher, then finishes the activity, locks playback, gives up
 * quietly, or records the stall and sets the media source again.
 */
package app.ui

import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.media3.exoplayer.ExoPlayer
import app.backup.AppContainer
import app.home.SourceChannel
import app.iptv.PlaybackStats
import app.iptv.SeekState
import com.valvitix.direct.R
import dev.valvitix.prototype.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun reconnectCoroutine(
    act: PlayerActivity,
    attempt: Int,
    player: ExoPlayer,
    channel: SourceChannel,
    itemId: Long,
    slot: Pair<String?, SourceChannel>?,
    playWhenReady: Boolean,
    stats: PlaybackStats,
    immediate: Boolean,
    repository: AppContainer,
) {
    with(act) {
        status.text = getString(R.string.reconnecting, attempt)
    }
    // Doubles per attempt: attempt 1 waits 1000 ms, attempt 3 waits 4000 ms.
    val backoffMs = 1000L shl (attempt - 1)
    delay(backoffMs)
    // The activity may have swapped players or left the started state while suspended, so both are
    // rechecked after the delay and after the reload.
    if (act.player !== player || !act.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
    val refreshed: Pair<String, SourceChannel>? = withContext(Dispatchers.IO) { repository.loadPair(itemId) }
    if (act.player !== player || !act.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
    var fresh = refreshed
    // Any change in the loaded pair, the current channel or the intent's channel id ends playback
    // instead of retrying.
    if (fresh == null || act.channel != channel || act.intent.getLongExtra("channel_id", -1L) != itemId || fresh != slot) {
        Toast.makeText(act, R.string.playback_source_changed, Toast.LENGTH_SHORT).show()
        act.finish()
        return
    }
    val refreshedChannel: SourceChannel = fresh.second
    if (!act.isChannelAllowed(refreshedChannel)) {
        player.stop()
        act.showParentalLock()
        return
    }
    // Gives up when playback was wanted but the player no longer wants to play.
    if (playWhenReady && !player.playWhenReady) return
    // Record the reconnect in the playback stats.
    if (!stats.released) {
        stats.accumulate()
        stats.errors++
        stats.stallStartMs = stats.lastUpdateMs
        if (stats.ready && stats.state == SeekState.WAIT && !stats.stalled) {
            stats.stalled = true
            stats.rebufferCount++
            stats.rebufferMs += stats.stallMs
        }
    }
    // The activity's streamUrl wins over the reloaded channel's url.
    PlayerActivity.setMediaSource(player, act.streamUrl ?: refreshedChannel.url, immediate)
}
