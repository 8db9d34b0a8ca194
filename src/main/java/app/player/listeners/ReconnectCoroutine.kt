/*
 * Performs one reconnect attempt for a player: it shows the attempt number, waits with exponential
 * back-off, re-resolves the source on the IO dispatcher and then reloads the media into the same
 * ExoPlayer. After each suspension it checks that the player is still the activity's current one
 * and the activity is at least STARTED, and returns quietly otherwise. A changed source or channel
 * closes the activity, an inaccessible channel stops playback behind the parental lock, and
 * reconnect counters in the shared PlaybackStats are updated just before the reload.
 */
package app.player.listeners

import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.media3.exoplayer.ExoPlayer
import com.valvitix.direct.R
import core.PlaybackState
import core.PlaybackStats
import dev.valvitix.prototype.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import model.Channel
import source.SourceRequest

suspend fun reconnect(activity: PlayerActivity, attempt: Int, player: ExoPlayer,
channel: Channel, channelId: Long, prior: Pair<*, *>,
wasPlaying: Boolean, stats: PlaybackStats,
playWhenReady: Boolean, sourceRequest: SourceRequest) {
    activity.status.text = activity.getString(R.string.reconnecting, attempt)
    // Exponential back-off: 1 s, 2 s, 4 s, ...
    delay(1000L shl (attempt - 1))
    // Example: attempt 3 waits 4000 ms. The player may have been replaced or the activity stopped
    // during the wait, so the attempt is abandoned then.
    if (activity.player !== player ||
            activity.lifecycle.currentState < Lifecycle.State.STARTED) return
    val auth = withContext(Dispatchers.IO) {
        sourceRequest.resolve(channelId)
    }
    // Checked again because resolve suspended on the IO dispatcher.
    if (activity.player !== player ||
            activity.lifecycle.currentState < Lifecycle.State.STARTED) return
    // A null result or any change of channel, intent id or resolved pair compared with prior
    // closes the screen instead of reconnecting to a different source.
    if (auth == null || activity.channel != channel ||
            activity.intent.getLongExtra("channel_id", -1) != channelId ||
            auth != prior) {
        Toast.makeText(activity, R.string.playback_source_changed,
                Toast.LENGTH_SHORT).show()
        activity.finish()
        return
    }
    // The pair's second element is taken as the freshly resolved channel and is checked for access
    // before reloading.
    val resolved = auth.second as Channel
    if (!activity.isChannelAccessible(resolved)) {
        player.stop()
        activity.showParentalLock()
        return
    }
    if (wasPlaying && !player.playWhenReady) return
    // Counters are left alone once the stats are stopped, and a wait is counted only on entering
    // it, while waiting is still false.
    if (!stats.stopped) {
        stats.update()
        stats.reconnectCount++
        stats.lastStart = stats.startTime
        if (stats.tracking && stats.state == PlaybackState.WAIT &&
                !stats.waiting) {
            stats.waiting = true
            stats.waitCount++
            stats.waitMs += stats.sampleMs
        }
    }
    // The activity's current url takes precedence over the resolved channel's url.
    PlayerActivity.loadMediaItem(player, activity.currentUrl ?: resolved.url, playWhenReady)
}
