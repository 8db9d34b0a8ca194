package app.ui

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.backup.ChannelRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs after the preview player's events (PlayerListener): checks off the main thread that the
 * request still matches the list and the channel, then reports the player's state to the header.
 * A stale request stops the preview; a ready player is PLAYING and an ended stream ENDED.
 */
internal class PlayerPrepareJob(
    private val controller: PreviewController,
    private val row: ChannelRow,
    private val request: LoadRequest,
    private val generation: Long,
    private val player: ExoPlayer,
) {
    suspend fun run() {
        val current = withContext(Dispatchers.IO) { controller.isRequestCurrent(row, request) }
        // A release, handoff or new player while the check ran makes this job stale.
        if (generation != controller.generation || controller.player !== player) return
        if (!current) {
            controller.stop()
            return
        }
        when (player.playbackState) {
            Player.STATE_READY -> controller.stateListener(PlaybackState.PLAYING)
            Player.STATE_ENDED -> controller.release(PlaybackState.ENDED)
        }
    }
}
