/*
 * Resets the backup dialog's inputs and the activity's dialog reference on dismissal, then returns
 * focus to the action button.
 */
package app.ui

import android.content.DialogInterface
import android.widget.EditText
import dev.valvitix.prototype.BackupActivity
import kotlin.jvm.internal.Ref

class BackupDismissListener(
    private val nameInput: EditText,
    private val urlInput: EditText?,
    private val activity: BackupActivity,
    private val state: Ref.BooleanRef,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        nameInput.text.clear()
        urlInput?.text?.clear()
        activity.dialog = null
        // A set flag or a configuration change skips the presenter callback.
        if (!state.element && !activity.isChangingConfigurations) activity.presenter.onDialogDismissed()
        activity.focusActionButton()
    }
}
