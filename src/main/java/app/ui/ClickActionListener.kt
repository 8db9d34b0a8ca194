/*
 * Handles clicks on four screens, picking a branch by the kind fixed at construction and casting
 * the three stored objects to the types that branch needs. Kind 0 starts applying a selected
 * backup source and closes its dialog. Kind 1 reads a search query, closes its dialog and launches
 * a guide fetch. Kind 2 toggles a home details panel, and any other kind toggles the main catalog
 * row. The secondary constructor builds the kind 1 form, putting the input in the owner slot and
 * the activity in the state slot.
 */
package app.ui

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import com.valvitix.direct.R
import dev.valvitix.prototype.BackupActivity
import dev.valvitix.prototype.GuideActivity
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.MainActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class ClickActionListener(
    private val `$owner`: KeyEvent.Callback,
    private val `$state`: Any,
    private val `$sheet`: KeyEvent.Callback,
    private val `$kind`: Int,
) : View.OnClickListener {
    constructor(dialog: AlertDialog, input: EditText, guide: GuideActivity) : this(input, guide, dialog, 1)

    override fun onClick(view: View) {
        when (`$kind`) {
            0 -> {
                val activity = `$owner` as BackupActivity
                val applied = `$state` as Ref.BooleanRef
                val dialog = `$sheet` as AlertDialog
                val presenter = activity.presenter
                var started = false
                val backup = presenter.stream
                // Without a stream nothing is attempted, and the dialog stays open.
                if (backup != null) {
                    val state = presenter.state.value
                    val plan = state.selectedSource
                    // All four checks must pass: a selected source, not busy, phase READY and
                    // allowed. If any fails, started stays false.
                    if (plan != null && !state.isBusy() && state.phase == BackupPhase.READY && state.allowed) {
                        started = presenter.launchRestore(
                            BackupPhase.APPLYING,
                            { presenter.apply(plan) },
                        )
                    }
                }
                // The dialog closes only once applying has actually started.
                if (started) {
                    // The flag is shared with the code that created this listener, so it can see
                    // that applying began.
                    applied.element = true
                    dialog.dismiss()
                }
            }

            1 -> {
                val input = `$owner` as EditText
                val dialog = `$sheet` as AlertDialog
                val app = `$state` as GuideActivity
                // The query is read and the field cleared before any check, so the field is
                // emptied even when a later check returns early.
                val searchQuery = input.text.toString().trim()
                input.text.clear()
                dialog.dismiss()
                if (!app.checkSelectionState()) return
                val request = app.selectedRequest ?: return
                if (!app.isChannelAvailable(request)) {
                    app.showLockedState()
                    return
                }
                val list = app.pendingSelection
                val adapter = app.playlistSource
                // Refreshing is marked and loading is shown before the fetch is launched.
                app.refreshing = true
                app.showLoading()
                // A previous load job is cancelled before the new one replaces it.
                app.loadJob?.cancel()
                app.loadJob = app.lifecycleScope.launch(
                    block = { guideFetchCase(app, list, adapter, searchQuery, request) },
                )
            }

            2 -> {
                val list = `$owner` as LinearLayout
                val tape = `$state` as HomeActivity
                val owner = `$sheet` as Button
                // A visible panel gives false and collapses. A hidden or invisible one gives true
                // and expands.
                val listCursor = !(list.visibility == View.VISIBLE)
                tape.detailsExpanded = listCursor
                // Collapsing also turns key reveal off, while expanding leaves it unchanged.
                if (!listCursor) tape.updateKeyReveal(false)
                list.visibility = if (listCursor) View.VISIBLE else View.GONE
                ViewCompat.setStateDescription(
                    owner,
                    tape.getString(if (listCursor) R.string.expanded else R.string.collapsed),
                )
            }

            else -> {
                val list = `$owner` as MainActivity
                val tape = `$state` as HorizontalScrollView
                val owner = `$sheet` as Button
                // While an update is possible, the click shows the pending update and the catalog
                // is left as it is.
                if (list.viewModel.uiStateFlow.value.canUpdate) {
                    list.showPendingUpdate()
                    return
                }
                list.catalogToggled = true
                // The toggle follows the stored catalogExpanded flag, not the scroll view's
                // current visibility.
                val listCursor = !list.catalogExpanded
                list.catalogExpanded = listCursor
                tape.visibility = if (listCursor) View.VISIBLE else View.GONE
                ViewCompat.setStateDescription(
                    owner,
                    list.getString(
                        if (list.catalogExpanded) R.string.expanded else R.string.collapsed,
                    ),
                )
            }
        }
    }
}
