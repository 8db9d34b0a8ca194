/*
 * Handles down-arrow presses on a category button in MainActivity, either updating category focus
 * or moving focus to the previous button.
 */
package app.ui

import android.view.KeyEvent
import android.view.View
import android.widget.Button
import dev.valvitix.prototype.MainActivity

internal class CategoryKeyListener(
    private val categoryButton: Button,
    private val activity: MainActivity,
    private val nextButton: Button,
    private val previousButton: Button,
) : View.OnKeyListener {
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only the key-down is handled; the release and all other keys return false so default
        // handling continues.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Identity check: only the activity's own categories button triggers the focus update.
            if (categoryButton === activity.categories) {
                MainActivity.updateCategoryFocus(activity, nextButton, previousButton, false)
            } else {
                MainActivity.moveFocus(activity, previousButton)
            }
            return true
        }
        return false
    }
}
