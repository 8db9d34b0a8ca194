package core

import androidx.media3.exoplayer.ExoPlayer
import app.ui.TrackerRegistry

/** Set up on every player of the player screen, fresh or handed over. */
object PlayerDefaults {
    /**
     * Attaches the decoder tracker, so the playback-info dialog can name the player's audio and
     * video decoders; a player that has one keeps it.
     */
    fun configure(player: ExoPlayer) {
        TrackerRegistry.attachTracker(player)
    }
}
