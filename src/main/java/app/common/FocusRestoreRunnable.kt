package app.common

import android.app.Activity
import android.view.View

/**
 * Posted by DismissHandler (kinds 3, 5 and 7) once a settings dialog is dismissed: focus goes back
 * to the button that opened the dialog, unless the view that held the activity's focus when the
 * dialog closed is still there to take it. [kind] names the screen (17 history, 19 playback, 20
 * settings); all three restore focus alike.
 */
class FocusRestoreRunnable(
    private val activity: Activity,
    private val focus: View?,
    private val button: View,
    private val kind: Int,
) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        if (focus != null && focus.isShown && focus.isFocusable && focus.isAttachedToWindow) {
            focus.requestFocus()
            return
        }
        if (button.isShown && button.isEnabled) button.requestFocus()
    }
}
