/*
 * Listens to one ExoPlayer on behalf of PreviewController and ignores callbacks once the
 * controller has moved to a newer generation or another player instance. An error stores a message
 * and releases the controller as FAILED. Other events either launch a single PlayerPrepareJob in
 * the activity's lifecycle scope or stop the controller when the row can't start or isn't
 * playable.
 */
package app.ui

import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.backup.ChannelRow
import app.home.SourceChannel
import kotlinx.coroutines.launch

class PlayerListener(
    private val generation: Long,
    private val controller: PreviewController,
    private val exoPlayer: ExoPlayer,
    private val row: ChannelRow,
    private val request: LoadRequest
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        val h1 = controller
        if (generation == h1.generation && h1.player === exoPlayer) {
            h1.errorCode = AppHelpers.getPlaybackErrorMessage(error)
            h1.release(PlaybackState.FAILED)
        }
    }

    override fun onEvents(player: Player, events: Player.Events) {
        val h1 = controller
        if (generation == h1.generation) {
            if (h1.player === exoPlayer) {
                if (h1.canStart(row) && h1.isLiveRowPlayable(row, request.entry.second)) {
                    val n = h1.prepareJob
                    // An active prepareJob is left running, so repeated onEvents calls don't start
                    // duplicate preparations.
                    if (n != null && n.isActive) {
                        return
                    }
                    h1.prepareJob = h1.activity.lifecycleScope.launch {
                        PlayerPrepareJob(h1, row, request, generation, exoPlayer).run()
                    }
                    return
                }
                h1.stop()
            }
        }
    }
}
