/*
 * Handles D-pad and back keys for several views through one listener, with label choosing the
 * branch and target cast to the type that branch needs. Label 0 forwards a right press to the
 * adapter's host function, 1 steers focus and activation inside a live preview, and 2, 3 and every
 * other value move focus to a TextView, CheckBox or EditText on a down press. Returning true
 * consumes the key, while false lets the view's default key handling run.
 */
package app.ui

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.ui.categories.CategoryListAdapter

class KeyNavigationListener(
    private val label: Int,
    private val target: Any,
) : View.OnKeyListener {
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        when (label) {
            0 -> {
                val adapter = target as CategoryListAdapter
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT &&
                    event.action == KeyEvent.ACTION_DOWN
                ) {
                    (adapter.host as (View) -> Any?).invoke(view)
                    return true
                }
                return false
            }
            1 -> {
                val preview = target as LivePreviewView
                val stopButton = preview.stopButton
                // failureLayout is used as a callback: it is invoked with the view for back, down,
                // up and left-from-stop presses.
                val onActivation = preview.failureLayout
                // Back is consumed on both down and up, but the callback fires only on up, so one
                // press triggers it once.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        onActivation.invoke(view)
                    }
                    return true
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                    event.action == KeyEvent.ACTION_DOWN
                ) {
                    onActivation.invoke(view)
                    return true
                }
                // This check must stay before the general left rule below, which moves focus to
                // the stop button; swapping them would refocus instead of activating.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT &&
                    view === stopButton &&
                    event.action == KeyEvent.ACTION_DOWN
                ) {
                    onActivation.invoke(view)
                    return true
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT &&
                    event.action == KeyEvent.ACTION_DOWN
                ) {
                    // Right from the stop button focuses fullscreen; right from any other view is
                    // still consumed, so default focus search does not run.
                    if (view === stopButton) {
                        preview.fullscreenButton.requestFocus()
                    }
                    return true
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT &&
                    event.action == KeyEvent.ACTION_DOWN
                ) {
                    stopButton.requestFocus()
                    return true
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP &&
                    event.action == KeyEvent.ACTION_DOWN
                ) {
                    onActivation.invoke(view)
                    return true
                }
                return false
            }
            2 -> {
                val textView = target as TextView
                // Only the down action of DPAD_DOWN moves focus; its up action and every other key
                // return false, and branches 3 and else follow the same rule.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        textView.requestFocus()
                        return true
                    }
                    return false
                }
                return false
            }
            3 -> {
                val checkBox = target as android.widget.CheckBox
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        checkBox.requestFocus()
                        return true
                    }
                    return false
                }
                return false
            }
            else -> {
                val editText = target as EditText
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        editText.requestFocus()
                        return true
                    }
                    return false
                }
                return false
            }
        }
    }
}
