package dev.valvitix.prototype

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.view.View
import app.ui.DialogViews
import com.valvitix.direct.R

/**
 * The single-choice picker of the playback defaults screen. Rows are [choices]; the row of
 * [current] in [values] is checked, or the first row when current is not listed. Picking a row
 * closes the picker and hands the row's index to onPick. Focus goes back to [trigger] once the
 * picker is gone.
 */
object TrackChoiceDialog {
    /**
     * Dismisses [dialog], the picker still open if any, so only one shows, and returns the new
     * picker, already shown, for the caller to keep and dismiss in onStop.
     */
    fun show(
        dialog: AlertDialog?,
        context: Context,
        uiHandler: Handler,
        labelRes: Int,
        choices: List<String>,
        values: List<String>,
        current: String,
        trigger: View,
        onPick: (Int) -> Unit,
    ): AlertDialog {
        dialog?.dismiss()
        val picker = DialogViews.createDialogBuilder(context)
            .setTitle(labelRes)
            .setSingleChoiceItems(choices.toTypedArray(), values.indexOf(current).coerceAtLeast(0)) { chosen, index ->
                chosen.dismiss()
                onPick(index)
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        // Posted so the focus move runs after the dismissal has finished.
        picker.setOnDismissListener { uiHandler.post { if (trigger.isAttachedToWindow) trigger.requestFocus() } }
        DialogViews.styleDialog(picker, true)
        return picker
    }
}
