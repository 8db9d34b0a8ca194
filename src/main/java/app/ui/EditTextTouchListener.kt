/*
 * Turns a tap on the editor into a focus request on the input, keeping the gesture's state in
 * shared refs between touch events. A down or a cancel first drops any pending focus tracking
 * through DialogViews.releaseFocusTracking, and a move past the slop cancels the tap. When a tap
 * lands inside the editor, focus is requested, and a FocusRestoreTask and a FocusRetryListener are
 * stored in the shared refs, registered and posted, so that a later release can reach them.
 */
package app.ui

import android.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/** A tap inside the editor (down and up without moving past the slop) moves focus to the input. */
class EditTextTouchListener(
    val downX: Ref.FloatRef,
    val downY: Ref.FloatRef,
    val tapping: Ref.BooleanRef,
    val slop: Int,
    val editor: EditText,
    val token: Ref.LongRef,
    val focusCallback: Ref.ObjectRef<Any?>,
    val windowCallback: Ref.ObjectRef<Any?>,
    val observer: Ref.ObjectRef<Any?>,
    val input: EditText,
    val dialog: AlertDialog,
) : View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // ACTION_DOWN: record where the gesture starts and arm the tap.
            0 -> {
                DialogViews.releaseFocusTracking(token, focusCallback, windowCallback, observer, input)
                downX.element = event.x
                downY.element = event.y
                tapping.element = true
            }
            1 -> {
                // Bounds are in the editor's own coordinates, so a finger lifted outside it (e.g.
                // at y = -5) is not a tap.
                val tapped = tapping.element &&
                    event.x >= 0.0f && event.y >= 0.0f &&
                    event.x < editor.width && event.y < editor.height
                tapping.element = false
                if (tapped) {
                    DialogViews.releaseFocusTracking(token, focusCallback, windowCallback, observer, input)
                    // Focus is moved only while the input and dialog are live; requestFocus is
                    // evaluated last, so it is skipped when any earlier check fails.
                    if (input.isAttachedToWindow && input.isShown && input.isEnabled && dialog.isShowing &&
                        input.requestFocus()
                    ) {
                        val currentToken = token.element
                        val restoreTask = FocusRestoreTask(currentToken, token, dialog, input, editor, focusCallback, windowCallback, observer)
                        focusCallback.element = restoreTask
                        val retryListener = FocusRetryListener(currentToken, token, input, restoreTask, focusCallback, windowCallback, observer)
                        windowCallback.element = retryListener
                        val viewTreeObserver = input.getViewTreeObserver()
                        // The observer is stored next to the callbacks registered on it and is
                        // handed to releaseFocusTracking with them.
                        viewTreeObserver.addOnWindowFocusChangeListener(windowCallback.element as ViewTreeObserver.OnWindowFocusChangeListener)
                        observer.element = viewTreeObserver
                        input.post(restoreTask)
                    }
                }
            }
            2 -> if (abs(event.x - downX.element) > slop || abs(event.y - downY.element) > slop) {
                tapping.element = false
            }
            3 -> {
                tapping.element = false
                DialogViews.releaseFocusTracking(token, focusCallback, windowCallback, observer, input)
            }
        }
        // Never consumes the event, so the editor still handles the touch itself.
        return false
    }
}
