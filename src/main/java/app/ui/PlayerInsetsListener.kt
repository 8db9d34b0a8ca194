package app.ui

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.media3.ui.PlayerView
import com.valvitix.direct.R
import dev.valvitix.prototype.PlayerActivity

class PlayerInsetsListener(private val activity: PlayerActivity) : OnApplyWindowInsetsListener, PlayerView.FullscreenButtonClickListener,
    PlayerView.ControllerVisibilityListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // The root view takes no padding. The insets go to the overlay and the controller instead,
        // so the video itself stays edge to edge.
        view.setPadding(
            0,
            0,
            0,
            0,
        )
        // With the two types combined, each side gets the larger of the system bar inset and the
        // display cutout inset.
        val systemBarsAndDisplayCutoutInsets = insets.getInsets(
            WindowInsetsCompat.Type.systemBars()
                or WindowInsetsCompat.Type.displayCutout(),
        )
        val right = systemBarsAndDisplayCutoutInsets.right
        val top = systemBarsAndDisplayCutoutInsets.top
        val left = systemBarsAndDisplayCutoutInsets.left
        val bottom = systemBarsAndDisplayCutoutInsets.bottom
        with(activity) {
            // The player view is set late, so insets may arrive before it exists.
            val video: PlayerView? = try {
                this.video
            } catch (e: UninitializedPropertyAccessException) {
                null
            }
            if (video != null) {
                // Stored before updateSubtitlePadding runs, because that call reads it.
                this.subtitleBottomInset = bottom
                val frameLayout = video.overlayFrameLayout
                if (frameLayout != null) {
                    frameLayout.setPadding(left, top, right, bottom)
                }
                val playerControlView = video.findViewById<View>(R.id.exo_controller)
                if (playerControlView != null) {
                    playerControlView.setPadding(left, top, right, bottom)
                }
                updateSubtitlePadding()
            }
        }
        // Returned unconsumed so child views still receive the insets.
        return insets
    }

    /**
     * The controller's own fullscreen button. A change made while setFullscreen updates the button
     * is the activity's own and is not handed back to it.
     */
    override fun onFullscreenButtonClick(isFullScreen: Boolean) {
        if (!activity.fullscreenUpdating) activity.setFullscreen(isFullScreen, false)
    }

    /** Subtitles rise above the controls while they are shown and drop back when they hide. */
    override fun onVisibilityChanged(visibility: Int) {
        activity.controlsVisible = visibility == View.VISIBLE
        activity.updateSubtitlePadding()
    }
}
