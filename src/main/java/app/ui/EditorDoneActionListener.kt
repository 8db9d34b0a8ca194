/*
 * Handles the keyboard search action in one of two modes picked by intRef. A nonzero value treats
 * pageRef as a MainActivity and reloads from page 0. Zero treats it as a Ref holding a dialog and
 * clicks that dialog's positive button.
 */
package app.ui

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import dev.valvitix.prototype.MainActivity
import kotlin.jvm.internal.Ref

class EditorDoneActionListener(
    val intRef: Int, 
    val pageRef: Any
) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (intRef != 0) {
            val activity = pageRef as MainActivity
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                // Returning false leaves any other editor action to the default handling.
                return false
            }
            val state = activity.viewModel.uiStateFlow.value
            // Reloads only when no ads panel is active, the activity is at least resumed, and the
            // state is initialized and not already loading.
            if (!activity.adsPanelActive && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && state.initialized && !state.loading && !state.pageLoading) {
                activity.viewModel.loadPage(0L)
            }
            val window = activity.window
            // Hide the soft keyboard
            WindowInsetsControllerCompat(window, v!!).hide(WindowInsetsCompat.Type.ime())
            return true
        } else {
            val d = pageRef as Ref.ObjectRef<*>
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false
            }
            val dialog = d.element
                ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")
            (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
            return true
        }
    }
}
