/*
 * Turns each BackupScreenState into the backup dialog's views. When a new source page arrives it
 * rebuilds the radio list; on every call it then sets check marks, enabled flags and texts from
 * the state. sourcesRef keeps the last rendered page between calls, so the rebuild depends on that
 * reference alone. Radio clicks go to the activity's onSourceSelected, and the dialog's positive
 * button is enabled only in the READY phase with a source selected.
 */
package app.ui

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.valvitix.direct.R
import dev.valvitix.prototype.BackupActivity
import kotlin.jvm.internal.Ref
import app.backup.RestoreSourcePage

/**
 * sourcesRef is a shared holder rather than a plain field, so the last rendered page is kept from
 * one invocation to the next.
 */
class BackupSourceBinder(
    val sourcesRef: Ref.ObjectRef<RestoreSourcePage?>,
    val sourceGroup: RadioGroup,
    val summaryText: TextView,
    val activity: BackupActivity,
    val backupButton: Button,
    val exportButton: Button,
    val rangeText: TextView,
    val emptyPanel: LinearLayout,
    val dialog: AlertDialog
) : Function1<BackupScreenState, Unit> {

    override fun invoke(state: BackupScreenState) {
        val selected = state.selectedSource
        val allowed = state.allowed
        val sources = state.sourcePage
        // The radio list is rebuilt only when a different page instance arrives.
        if (sources !== sourcesRef.element) {
            // The page is stored before the rebuild, so a null page clears the group once and
            // later null states skip the rebuild.
            sourcesRef.element = sources
            sourceGroup.removeAllViews()
            sources?.rows?.forEach { row ->
                sourceGroup.addView(
                    RadioButton(activity).apply {
                        id = View.generateViewId()
                        // The row's localId becomes the tag, which the loop below compares with
                        // the selected source to set the check mark.
                        tag = row.localId
                        text = BackupActivity.sourceLabel(activity, row)
                        setTextColor(DialogViews.textColor)
                        textSize = 16f
                        buttonTintList = ColorStateList.valueOf(DialogViews.outlineColor)
                        background = DialogViews.createButtonBackground(activity)
                        minHeight = DialogViews.dpToPx(activity, 48)
                        setPadding(
                            DialogViews.dpToPx(activity, 12),
                            DialogViews.dpToPx(activity, 10),
                            DialogViews.dpToPx(activity, 12),
                            DialogViews.dpToPx(activity, 10)
                        )
                        // The listener passes the captured row itself, so the selection never
                        // depends on reading the radio's tag back.
                        setOnClickListener { activity.onSourceSelected(row) }
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
            }
        }
        // This runs on every call, even without a rebuild, and assumes the group holds only the
        // RadioButtons added above, since the cast fails on any other child.
        for (index in 0 until sourceGroup.childCount) {
            val radio = sourceGroup.getChildAt(index) as RadioButton
            radio.isChecked = radio.tag == selected?.localId
            radio.isEnabled = allowed && !state.isBusy
        }
        summaryText.text = selected?.let {
            activity.getString(R.string.backup_source_selected, BackupActivity.sourceLabel(activity, it))
        } ?: activity.getString(R.string.backup_select_source)
        // Example: offset 20 with hasNext false enables backup but not export and shows
        // emptyPanel, while offset 0 with hasNext false disables both and hides the panel. A null
        // page counts as offset 0.
        backupButton.isEnabled = allowed && !state.isBusy && (sources?.offset ?: 0L) > 0L
        exportButton.isEnabled = allowed && !state.isBusy && sources?.hasNext == true
        // An empty row list becomes null, so rangeText is set to an empty string and first() is
        // never called on an empty list, where it would throw.
        val rows = sources?.rows?.takeIf { it.isNotEmpty() }
        rangeText.text = rows?.let {
            activity.getString(R.string.backup_sources_range, it.first().remoteId, it.last().remoteId)
        }.orEmpty()
        emptyPanel.visibility = if ((sources?.offset ?: 0L) > 0L || sources?.hasNext == true) View.VISIBLE else View.GONE
        (dialog.getButton(AlertDialog.BUTTON_POSITIVE) as? Button)?.isEnabled =
            allowed && !state.isBusy && state.phase == BackupPhase.READY && selected != null
    }
}
