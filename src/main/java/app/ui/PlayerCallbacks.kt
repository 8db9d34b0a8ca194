/*
 * Runs one of three player actions chosen by mode. Mode 0 leaves fullscreen only if the guide
 * hand-off is refused, and mode 1 applies p1 as the controller timeout. Any other mode returns a
 * channel-count string built from p1, so modes other than 0 need an Int in p1.
 */
package app.ui

import com.valvitix.direct.R
import dev.valvitix.prototype.PlayerActivity

class PlayerCallbacks(
    val activity: PlayerActivity,
    val mode: Int
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        when (mode) {
            0 -> {
                if (!activity.handOffToGuide()) {
                    activity.setFullscreen(false, true)
                }
            }
            1 -> {
                val count = p1 as Int
                activity.video?.setControllerShowTimeoutMs(count)
            }
            else -> return activity.getString(R.string.track_channels_count, p1 as Int)
        }
        return Unit
    }
}
