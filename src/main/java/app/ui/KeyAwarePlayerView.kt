package app.ui

import android.view.KeyEvent
import android.widget.ImageView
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

    /**
     * Shows the exit or the enter icon on the controller's fullscreen button. Media3 1.4.1 has no
     * such setter on PlayerView, so the button is updated as its controller does on a click.
     */
    fun setFullscreenButtonState(isFullscreen: Boolean) {
        val button = findViewById<ImageView>(androidx.media3.ui.R.id.exo_fullscreen) ?: return
        button.setImageResource(
            if (isFullscreen) androidx.media3.ui.R.drawable.exo_styled_controls_fullscreen_exit
            else androidx.media3.ui.R.drawable.exo_styled_controls_fullscreen_enter
        )
        button.contentDescription = context.getString(
            if (isFullscreen) androidx.media3.ui.R.string.exo_controls_fullscreen_exit_description
            else androidx.media3.ui.R.string.exo_controls_fullscreen_enter_description
        )
    }
}
