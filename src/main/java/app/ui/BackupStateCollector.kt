/*
 * Applies each emitted backup screen state to the activity's views, and opens or closes the backup
 * dialogs. Each call first recomputes button visibility, enabled flags and the status message from
 * the state alone. It then builds the password dialog in the PASSWORD phase and the source picker
 * in the READY phase. Each dialog is stored on the activity as it is built, and that stored
 * reference keeps later emissions from opening a second copy. The picker's binder, kept in
 * stateHolder, is given every later state, so an open picker follows the flow.
 */
package app.ui

import android.app.AlertDialog
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import app.listeners.ActionClickListener
import com.valvitix.direct.R
import dev.valvitix.prototype.BackupActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Renders backup phase state including password dialog and replacement source selection. */
class BackupStateCollector(
    val hintView: TextView,
    val primaryButton: Button,
    val secondaryButton: Button,
    val spinnerView: LoadingSpinnerView,
    val retryButton: Button,
    val actionButton: Button,
    val messageText: TextView,
    val activity: BackupActivity
) : FlowCollector<BackupScreenState> {

    /**
     * The view updates below run in full on every emission, so each view's look depends only on
     * the latest state plus which dialogs the activity already holds.
     */
    override suspend fun emit(state: BackupScreenState) {
        val a = activity

        // Toggle main content visibility
        hintView.visibility = if (state.allowed) View.GONE else View.VISIBLE
        primaryButton.visibility = if (state.allowed) View.VISIBLE else View.GONE
        // The secondary button copies the primary's visibility here and its enabled flag below, so
        // both copies must stay after the primary's assignments.
        secondaryButton.visibility = primaryButton.visibility

        val phase = state.phase
        // Example: a state that is not busy, in EXPORTED, enables both buttons. The same state in
        // READY, PASSWORD or PENDING_GUIDE disables them, and those phases are handled by a dialog
        // or by the action button instead.
        primaryButton.isEnabled = !state.isBusy &&
            phase !in arrayOf(
                BackupPhase.PASSWORD,
                BackupPhase.READY,
                BackupPhase.PENDING_GUIDE
            )
        secondaryButton.isEnabled = primaryButton.isEnabled

        spinnerView.visibility = if (state.isBusy) View.VISIBLE else View.GONE
        // Retry stays visible while busy and in the two dialog phases. The action button appears
        // only in PENDING_GUIDE and is disabled whenever work is running.
        retryButton.visibility =
            if (state.isBusy || phase in arrayOf(
                    BackupPhase.READY,
                    BackupPhase.PASSWORD
                )
            ) View.VISIBLE else View.GONE
        actionButton.visibility =
            if (phase == BackupPhase.PENDING_GUIDE) View.VISIBLE else View.GONE
        actionButton.isEnabled = !state.isBusy

        // Status message for non-dialog phases
        val msg = when (phase) {
            BackupPhase.RECOVERING -> R.string.backup_recovering
            BackupPhase.EXPORTING -> R.string.backup_exporting
            BackupPhase.VALIDATING -> R.string.backup_validating
            BackupPhase.APPLYING -> R.string.backup_applying
            BackupPhase.EXPORTED -> R.string.backup_export_complete
            BackupPhase.RESTORED -> R.string.backup_restore_complete
            BackupPhase.PENDING_GUIDE -> R.string.backup_pending_guide
            BackupPhase.FAILED -> R.string.backup_failed
            BackupPhase.CANCELLED -> R.string.backup_cancelled
            else -> null
        }
        // Nulls are dropped before joining, so a phase without a message and with neither flag set
        // clears the text to an empty string. Example: FAILED with partialFile set gives the
        // failed text, a blank line, then the partial-file text.
        messageText.text = arrayOf(
            msg?.let { a.getString(it) },
            if (state.cleanupPending) a.getString(R.string.backup_cleanup_pending) else null,
            if (state.partialFile) a.getString(R.string.backup_partial_file) else null
        ).filterNotNull().joinToString("\n\n")

        // Password dialog
        if (phase == BackupPhase.PASSWORD && a.dialog == null) {
            // Without a presenter session nothing is built and a.dialog stays null, so a later
            // PASSWORD emission tries again.
            val pending = a.presenter.session
            if (pending != null) {
                // The session's encrypted flag alone decides whether the confirm field is added,
                // and it is also recorded in originExport.
                val exporting = pending.encrypted
                a.originExport = exporting
                a.pendingPasswordFocusReturn = true

                val layout = DialogViews.createContentLayout(a)
                DialogViews.addBottomSpaced(
                    layout,
                    DialogViews.createTextView(
                        a,
                        a.getString(R.string.backup_password_notice),
                        16f,
                        DialogViews.hintColor
                    )
                )
                val passwordInput = DialogViews.addEditText(
                    layout,
                    R.string.backup_password,
                    "",
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                )
                passwordInput.showSoftInputOnFocus = false
                val confirmInput = if (exporting) {
                    val i = DialogViews.addEditText(
                        layout,
                        R.string.backup_password_confirm,
                        "",
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    )
                    i.showSoftInputOnFocus = false
                    i
                } else null

                val errorText = DialogViews.createTextView(a, "", 14f, DialogViews.hintColor).apply {
                    accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                }
                DialogViews.addBottomSpaced(layout, errorText)
                // One mutable boolean box is shared by the Continue listener and the dismiss
                // listener, so a value set by one is seen by the other.
                val attempts = Ref.BooleanRef()

                val dialog = DialogViews.createDialogBuilder(a)
                    .setTitle(R.string.backup_title)
                    .setView(DialogViews.wrapInScrollView(a, layout))
                    .setPositiveButton(R.string.backup_continue, null)
                    .setNegativeButton(R.string.backup_cancel, null)
                    .create()
                // The dialog is stored before it is styled and wired, and the a.dialog check above
                // relies on it to skip building a duplicate.
                a.dialog = dialog
                DialogViews.styleDialog(dialog, true)

                DialogViews.attachSoftDismiss(passwordInput, dialog)
                confirmInput?.let { DialogViews.attachSoftDismiss(it, dialog) }

                passwordInput.requestFocus()
                // The listener is set on the button itself, because the builder was given null.
                // AlertDialog then no longer closes on a click by itself. The listener receives
                // both fields, errorText and the dialog.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                    ActionClickListener(
                        passwordInput,
                        confirmInput,
                        errorText,
                        attempts,
                        a,
                        dialog,
                        1
                    )
                )
                dialog.setOnDismissListener(
                    BackupDismissListener(
                        passwordInput,
                        confirmInput,
                        a,
                        attempts
                    )
                )
            }
        }

        // Replacement source selection dialog
        if (phase == BackupPhase.READY && !state.isBusy && a.secondaryDialog == null) {
            // This runs only in READY, when not busy and with no picker already open. originExport
            // is cleared here, whereas the password flow sets it from the session.
            a.originExport = false
            a.pendingPasswordFocusReturn = true
            // navigating is shared by the dismiss handler and the Replace button's listener.
            val navigating = Ref.BooleanRef()

            val layout = DialogViews.createContentLayout(a)
            DialogViews.addBottomSpaced(
                layout,
                DialogViews.createBodyText(a, a.getString(R.string.backup_replace_body))
            )
            val heading = DialogViews.createBodyText(
                a,
                a.getString(R.string.backup_select_source),
            )
            DialogViews.makeHeading(heading)
            DialogViews.addBottomSpaced(layout, heading)
            val statusText = DialogViews.createTextView(a, "", 14f, DialogViews.hintColor).apply {
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            DialogViews.addBottomSpaced(layout, statusText)
            // Views are added in this order: body, heading, statusText, listStatus, the radio
            // group, then the previous/next row.
            val sourceGroup = RadioGroup(a)
            val listStatus = DialogViews.createTextView(a, "", 14f, DialogViews.hintColor).apply {
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            DialogViews.addBottomSpaced(layout, listStatus)
            DialogViews.addBottomSpaced(layout, sourceGroup)

            val navRow = LinearLayout(a)
            val prevButton =
                DialogViews.createButton(a, R.string.backup_sources_previous, BackupCommand(a, 5))
            val nextButton =
                DialogViews.createButton(a, R.string.backup_sources_next, BackupCommand(a, 6))
            DialogViews.addWeighted(navRow, prevButton, 1f)
            DialogViews.addWeighted(navRow, nextButton, 1f)
            DialogViews.addBottomSpaced(layout, navRow)

            val dialog = DialogViews.createDialogBuilder(a)
                .setTitle(R.string.backup_replace_title)
                .setView(DialogViews.wrapInScrollView(a, layout))
                .setPositiveButton(R.string.backup_replace, null)
                .setNegativeButton(R.string.backup_cancel, null)
                .create()
            a.secondaryDialog = dialog

            // The binder keeps the bound page in this box. It receives the group, both status
            // texts, the navigation row and its buttons, and the dialog.
            val selectionBound = Ref.ObjectRef<app.backup.RestoreSourcePage?>()
            val refreshLinks = BackupSourceBinder(
                selectionBound,
                sourceGroup,
                statusText,
                a,
                prevButton,
                nextButton,
                listStatus,
                navRow,
                dialog
            )
            a.stateHolder = refreshLinks

            dialog.setOnDismissListener(DismissHandler(a, navigating, 0))
            DialogViews.styleDialog(dialog, true)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                ClickActionListener(a, navigating, dialog, 0)
            )

            // The first fill uses the presenter's current value, not the emitted state. The
            // stateHolder call after this block then applies the emitted state too, so a new
            // picker is bound twice in one emission.
            refreshLinks.invoke(a.presenter.state.value)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus()
        }

        // Update source selection state
        a.stateHolder?.invoke(state)

        // Dismiss secondary dialog if no longer needed
        if (phase !in arrayOf(BackupPhase.READY, BackupPhase.APPLYING)) {
            // The picker stays open only in READY and APPLYING. Any other phase dismisses it, and
            // the safe call makes this a no-op when no picker exists.
            a.secondaryDialog?.dismiss()
        }

        // This runs after every state, whether or not a dialog was opened.
        a.focusActionButton()
    }
}
