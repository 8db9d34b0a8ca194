package app.background

import android.content.DialogInterface
import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View

/**
 * Key listener of a PIN dialog's field: Enter presses the dialog's positive button, whose click
 * listener is set once the dialog shows. [kind] names the dialog (0 list PIN, 1 parental unlock, 2
 * parental PIN setup); every kind does the same.
 */
class DialogKeyListener(
    private val dialog: AlertDialog,
    private val kind: Int,
) : View.OnKeyListener {

    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        // DPAD_CENTER is left alone, so it still opens the keyboard on a TV.
        if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) return false
        // The key-down is consumed too, and the press acts once, on release.
        if (event.action == KeyEvent.ACTION_UP) {
            // A disabled button (a check running) ignores it.
            val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            if (button != null && button.isEnabled) button.performClick()
        }
        return true
    }
}
