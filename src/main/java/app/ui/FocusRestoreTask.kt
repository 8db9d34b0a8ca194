/*
 * Decides, when run, whether a dialog's text field should get the soft keyboard. The id check
 * against the shared counter in state ties each task to one focus operation. Any failed dialog or
 * view check ends the tracking through DialogViews.releaseFocusTracking. A field that holds window
 * focus gets the IME shown through the window's insets controller.
 */
package app.ui

import android.app.AlertDialog
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.jvm.internal.Ref

/**
 * Runs only for the focus operation that scheduled it; shows the keyboard once the
 * field holds focus in a window that has window focus.
 */
class FocusRestoreTask(
    val expectedId: Long,
    val state: Ref.LongRef,
    val dialog: AlertDialog,
    val targetView: EditText,
    pendingView: EditText,
    val layoutListenerRef: Ref.ObjectRef<ViewTreeObserver.OnGlobalLayoutListener?>,
    val attachListenerRef: Ref.ObjectRef<View.OnAttachStateChangeListener?>,
    val fallbackFocusRunnableRef: Ref.ObjectRef<Runnable?>,
) : Runnable {
    override fun run() {
        // A task left over from an earlier focus operation sees a newer id in state and exits
        // without touching the tracking, which now belongs to the newer operation.
        if (expectedId != state.element) {
            return
        }
        // The field must still be a usable, visible editor that holds the dialog's focus;
        // otherwise there is nothing to show the keyboard for, so tracking stops.
        if (
            !dialog.isShowing ||
            !targetView.isAttachedToWindow ||
            !targetView.isShown ||
            !targetView.isEnabled ||
            !targetView.onCheckIsTextEditor() ||
            dialog.currentFocus !== targetView
        ) {
            DialogViews.releaseFocusTracking(
                state,
                layoutListenerRef,
                attachListenerRef,
                fallbackFocusRunnableRef,
                targetView,
            )
            return
        }
        // Without window focus the run does nothing, so tracking stays in place and the keyboard
        // is not shown.
        if (targetView.hasWindowFocus()) {
            val window = dialog.window ?: run {
                DialogViews.releaseFocusTracking(
                    state,
                    layoutListenerRef,
                    attachListenerRef,
                    fallbackFocusRunnableRef,
                    targetView,
                )
                return
            }
            // Tracking is released before the keyboard is requested, and the checks on the next
            // line are repeated afterwards, so the IME is shown only if the dialog still shows and
            // the field still holds focus.
            DialogViews.releaseFocusTracking(
                state,
                layoutListenerRef,
                attachListenerRef,
                fallbackFocusRunnableRef,
                targetView,
            )
            if (dialog.isShowing && dialog.currentFocus === targetView && targetView.hasWindowFocus()) {
                val controller = WindowCompat.getInsetsController(window, targetView)
                controller.show(WindowInsetsCompat.Type.ime())
            }
        }
    }
}
