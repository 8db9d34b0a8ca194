/*
 * Builds and shows a single-choice dialog for one setting, preselecting the entry whose value
 * equals the current one. The picked index goes to the activity's onChoiceSelected, where labels
 * and values are matched by position.
 */
package app.ui

import android.widget.Button
import app.background.DismissHandler
import com.valvitix.direct.R
import dev.valvitix.prototype.PlaybackSettingsActivity
import kotlin.jvm.internal.Ref

// Opens the single-choice picker for one setting. Does nothing while a write
// for that setting is still pending.
private class ChoiceDialogAction(
    private val key: Int,
    private val current: () -> Any?,
    private val activity: PlaybackSettingsActivity,
    private val setting: String,
    private val labels: List<String>,
    private val values: List<Any?>,
    private val buttonRef: Ref.ObjectRef<Button?>) : () -> Unit {
    override fun invoke() {
        val settings = activity
        if (settings.viewModel.uiState.value.pending.containsKey(setting)) return
        // If the current value is not in values, indexOf gives -1 and coerceAtLeast(0) preselects
        // the first label.
        val builder = DialogViews.createDialogBuilder(activity)
            .setTitle(key)
            .setSingleChoiceItems(
                labels.toTypedArray(),
                values.indexOf(current.invoke()).coerceAtLeast(0)
            ) { _, which ->
                activity.onChoiceSelected(activity.viewModel, setting = setting, values = values, which = which)
            }
            .setNegativeButton(R.string.cancel, null)
        val dialog = builder.create()
        val btn = buttonRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property button has not been initialized")
        // Any earlier dialog is dismissed before the new one replaces it, so the activity holds
        // one at a time.
        activity.dialog?.dismiss()
        activity.dialog = dialog
        dialog.setOnDismissListener(DismissHandler(activity, dialog, btn, 5))
        DialogViews.styleDialog(dialog, true)
    }
}
