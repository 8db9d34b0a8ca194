package core

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.valvitix.direct.R
import dev.valvitix.prototype.PlayerActivity
import java.util.IdentityHashMap

/**
 * The player PlayerActivity hands to its PlayerView. Play, prepare and seeks from the view's
 * controls go through the activity, and only while [primary] is still its current player, so a
 * control left over from a replaced player does nothing. Everything else reaches the wrapped player.
 */
class PlayerBridge(player: Player) : ForwardingPlayer(player) {
    /** The player whose commands are checked against the activity. */
    var primary: ExoPlayer? = null
    var owner: PlayerActivity? = null
    /** Listeners added through this bridge, by identity, so one listener is registered once. */
    var listeners: IdentityHashMap<Any, Any>? = null
    /** The player a pause reaches; the wrapped one when not set. */
    var target: Player? = null

    private fun isCurrent(): Boolean {
        val activity = owner ?: return true
        val player = primary ?: return true
        return activity.isCurrentPlayer(player)
    }

    override fun addListener(listener: Player.Listener) {
        val added = listeners ?: return super.addListener(listener)
        synchronized(added) {
            if (added.put(listener, listener) == null) super.addListener(listener)
        }
    }

    override fun removeListener(listener: Player.Listener) {
        listeners?.let { synchronized(it) { it.remove(listener) } }
        super.removeListener(listener)
    }

    /** Play restarts playback through the activity, which reloads a failed stream first. */
    override fun play() {
        val activity = owner
        if (activity == null) {
            super.play()
        } else if (activity.player === primary) {
            activity.togglePlayback(true)
        }
    }

    override fun pause() {
        (target ?: wrappedPlayer).pause()
    }

    /**
     * An idle player without an error, while the recovery panel is hidden, is prepared in place
     * with a fresh retry budget; otherwise the activity reloads the stream.
     */
    override fun prepare() {
        val activity = owner ?: return super.prepare()
        val player = primary ?: return super.prepare()
        if (!activity.isCurrentPlayer(player)) return
        if (!activity.recoveryPanel.isShown && player.playerError == null) {
            activity.recoveryJob?.cancel()
            activity.retryBackoff.errorCount = 0
            activity.retryBackoff.startTime = null
            activity.retryStatusRes = null
            activity.recoveryDetailRes = null
            activity.status.setText(R.string.connecting)
            player.prepare()
            return
        }
        activity.togglePlayback(true)
    }

    override fun seekTo(positionMs: Long) {
        if (isCurrent()) super.seekTo(positionMs)
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        if (isCurrent()) super.seekTo(mediaItemIndex, positionMs)
    }

    override fun seekToDefaultPosition() {
        if (isCurrent()) super.seekToDefaultPosition()
    }

    override fun seekBack() {
        if (isCurrent()) super.seekBack()
    }

    override fun seekForward() {
        if (isCurrent()) super.seekForward()
    }

    override fun seekToPrevious() {
        if (isCurrent()) super.seekToPrevious()
    }

    override fun seekToNext() {
        if (isCurrent()) super.seekToNext()
    }
}
