/*
 * Attaches a DecoderEventListener to each ExoPlayer once and keeps the StringPair it fills.
 */
package app.ui

import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import java.util.WeakHashMap

object TrackerRegistry {

    // The decoder names of each player, for the playback info dialog.
    val trackers = WeakHashMap<ExoPlayer, StringPair>()

    fun attachTracker(player: ExoPlayer) {
        // Throws IllegalStateException when called off the main thread.
        check(Looper.getMainLooper() == Looper.myLooper())
        val players = trackers
        val value = players[player]
        // Only the first call for a player registers a listener.
        if (value == null) {
            val stringPair = StringPair()
            val hook = DecoderEventListener(stringPair)
            player.addAnalyticsListener(hook)
            players[player] = stringPair
        }
    }
}
