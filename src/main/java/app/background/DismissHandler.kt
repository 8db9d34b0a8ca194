/*
 * Runs the cleanup for a dismissed dialog, picked by kind, after casting the three untyped fields
 * back to the objects that kind was built with. Most branches reset the owning activity's dialog
 * field only while it still refers to the dismissed dialog, so a newer dialog opened meanwhile
 * stays tracked. Branches for text input clear their EditText contents. Settings branches post a
 * FocusRestoreRunnable on the button with the focus read at dismissal. The player branch also runs
 * an optional callback and returns focus to the player controls.
 */
package app.background

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.Lifecycle
import app.base.LifecycleHost
import app.common.FocusRestoreRunnable
import dev.valvitix.prototype.DiagnosticActivity
import dev.valvitix.prototype.GuideActivity
import dev.valvitix.prototype.HistorySettingsActivity
import dev.valvitix.prototype.MainActivity
import dev.valvitix.prototype.PlaybackSettingsActivity
import dev.valvitix.prototype.PlayerActivity
import dev.valvitix.prototype.SettingsActivity
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Dismiss listener shared by several dialogs; [kind] selects which cleanup runs.
 */
class DismissHandler : DialogInterface.OnDismissListener {
    /**
     * Values 0 through 6 pick their own branch; any other value runs the SettingsActivity branch.
     */
    @JvmField val kind: Int
    @JvmField val second: Any?
    @JvmField val third: Any?
    @JvmField val first: Any?

    constructor(activity: PlayerActivity, dialog: Dialog, callbackRef: Ref.ObjectRef<*>) {
        // The slots match the casts in branch 6: the callback holder in first, the activity in
        // second, the dialog in third.
        kind = 6
        second = activity
        third = dialog
        first = callbackRef
    }

    override fun onDismiss(dialog: DialogInterface) {
        when (kind) {
            0 -> {
                val flagRef = first as Ref.ObjectRef<*>
                val host = second as LifecycleHost
                val observer = third as LifecycleObserverAdapter
                (flagRef.element as AtomicBoolean?)?.set(false)
                host.lifecycle.removeObserver(observer)
            }

            1 -> {
                val activity = first as DiagnosticActivity
                val dismissed = second as AlertDialog
                val texts = third as Array<EditText>
                activity.dialogs.remove(dismissed)
                // Every field in the array is emptied, so typed text does not stay in the views.
                for (text in texts) text.text.clear()
            }

            2 -> {
                val text = first as EditText
                val activity = second as GuideActivity
                val dismissed = third as AlertDialog
                text.text.clear()
                // The field is cleared only when it still holds this dialog, so a replacement
                // assigned meanwhile is kept.
                if (activity.errorDialog == dismissed) activity.errorDialog = null
            }

            3 -> {
                val activity = first as HistorySettingsActivity
                val dismissed = second as AlertDialog
                val button = third as Button
                if (activity.dialog == dismissed) activity.dialog = null
                // Focus is read at dismissal, and the runnable is posted to the button's queue, so
                // it runs after the current dismissal handling returns.
                val currentFocus = activity.currentFocus
                button.post(FocusRestoreRunnable(activity, currentFocus, button, 17))
            }

            4 -> {
                val texts = first as Array<EditText>
                val activity = second as MainActivity
                val dismissed = third as AlertDialog
                for (text in texts) text.text.clear()
                if (activity.inputDialog == dismissed) activity.inputDialog = null
            }

            5 -> {
                val activity = first as PlaybackSettingsActivity
                val dismissed = second as AlertDialog
                val button = third as Button
                if (activity.dialog == dismissed) activity.dialog = null
                val currentFocus = activity.currentFocus
                button.post(FocusRestoreRunnable(activity, currentFocus, button, 19))
            }

            6 -> {
                val activity = second as PlayerActivity
                val dismissed = third as Dialog
                val callbackRef = first as Ref.ObjectRef<*>
                if (activity.optionsDialog == dismissed) activity.optionsDialog = null
                (callbackRef.element as Function0<*>?)?.invoke()
                // Return focus to the player only when no other options dialog replaced this one
                if (activity.optionsDialog == null &&
                    activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                ) {
                    activity.video.showController()
                    activity.optionsButton.requestFocus()
                }
            }

            else -> {
                // Any unrecognised kind lands here, so its slots must hold a SettingsActivity, an
                // AlertDialog and a Button in that order.
                val activity = first as SettingsActivity
                val dismissed = second as AlertDialog
                val button = third as Button
                if (activity.activeDialog == dismissed) activity.activeDialog = null
                val currentFocus = activity.currentFocus
                button.post(FocusRestoreRunnable(activity, currentFocus, button, 20))
            }
        }
    }

    /**
     * Callers must place objects in the slots the chosen kind casts; a mismatch throws
     * ClassCastException only at dismissal.
     */
    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }
}
