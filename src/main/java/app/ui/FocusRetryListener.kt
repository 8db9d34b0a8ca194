package app.ui

import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

/**
 * Window focus listener: re-posts the focus restore task when the window regains focus
 * while [token] is still current, and releases the focus tracking when it loses focus.
 *
 * @param token Focus restore token
 * @param holder Token holder
 * @param editor EditText to retry focus for
 * @param task FocusRestoreTask to retry
 * @param flagA Tracked reference released on focus loss
 * @param flagB Tracked reference released on focus loss
 * @param flagC Tracked reference released on focus loss
 */
class FocusRetryListener(
    val token: Long,
    val holder: Ref.LongRef,
    val editor: EditText,
    val task: FocusRestoreTask,
    val flagA: Ref.ObjectRef<WeakReference<ImageButton>?>,
    val flagB: Ref.ObjectRef<WeakReference<View>?>,
    val flagC: Ref.ObjectRef<WeakReference<InputMethodManager>?>,
) : ViewTreeObserver.OnWindowFocusChangeListener {
    /**
     * Losing focus releases tracking whatever the token is.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (!hasFocus) {
            DialogViews.releaseFocusTracking(
                holder,
                flagA,
                flagB,
                flagC,
                editor,
            )
        } else if (token == holder.element) {
            editor.apply {
                // Removing first keeps at most one pending copy of the task.
                removeCallbacks(task)
                post(task)
            }
        }
    }
}
