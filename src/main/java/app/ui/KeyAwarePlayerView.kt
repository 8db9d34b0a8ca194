package app.ui

import android.view.KeyEvent
import androidx.media3.ui.PlayerView
import dev.valvitix.prototype.PlayerActivity

// PlayerView that offers key events to PlayerActivity before the view's own handling.
class KeyAwarePlayerView(
    val activity: PlayerActivity,
) : PlayerView(activity) {
    /**
     * The activity sees each key first; when it consumes one, PlayerView never receives it.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return (activity.handleDpadKey(event) || super.dispatchKeyEvent(event))
    }
}
