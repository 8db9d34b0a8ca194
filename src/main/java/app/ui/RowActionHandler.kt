/*
 * Dispatches one of several MainActivity callbacks, chosen per instance by caseIndex, from a
 * single function object. The cases cover playing a row, back navigation, category switching, live
 * preview playback states, row selection and an action dialog for a long press. Each case casts
 * its argument to the type it expects and reads or changes the activity's shared state
 * (inCategories, pendingCategory, pendingId, activeDialog) and the view model's uiState.
 */
package app.ui

import android.view.View
import androidx.activity.OnBackPressedCallback
import app.background.ParentalLock
import app.backup.ChannelRow
import com.valvitix.direct.R
import dev.valvitix.prototype.MainActivity

/**
 * The caseIndex is fixed at construction, so each instance always runs the same branch.
 */
class RowActionHandler(
    private val activity: MainActivity,
    private val caseIndex: Int
) : (Any?) -> Any? {
    /**
     * A wrong argument type for the chosen case throws ClassCastException. Every branch returns
     * Unit except the last, which returns whether the event was handled.
     */
    override fun invoke(p1: Any?): Any? {
        var handled = false
        when (caseIndex) {
            0 -> {
                val row = p1 as ChannelRow
                activity.playRow(row)
                return kotlin.Unit
            }
            1 -> {
                val view = p1 as View
                val browser = activity.liveBrowser
                if (browser != null) {
                    // Falls back when live browsing is off or when no selected item passes
                    // canPlay. Otherwise it plays the selected item's id with the given view.
                    if (!browser.liveActive || browser.selectedItem?.takeIf { browser.canPlay(it) } == null) browser.onFallback.invoke() else browser.onPlaySelected.invoke(browser.selectedItem?.id, view)
                }
                return kotlin.Unit
            }
            2 -> {
                val state = p1 as PlaybackState
                val header = activity.selectionHeader
                // A failure message is used only in the FAILED state. Any other state shows the
                // generic help text.
                val failureMessage = if (state == PlaybackState.FAILED) activity.previewController?.failureMessage else null
                val helpView = header.failureHelpText
                val help = header.context.getString(failureMessage ?: R.string.live_preview_failure_help)
                // Assigns only when the text differs, so an unchanged message leaves the view
                // alone.
                if (helpView.text.toString() != help) {
                    helpView.text = help
                }
                val selectionHeader = activity.selectionHeader
                // Repeating the same state skips this block and only updates the help text and
                // posts the action below.
                if (selectionHeader.playbackState != state) {
                    // Focus facts are captured before the header changes so they can be compared
                    // after the refresh.
                    val hadFocusTarget = selectionHeader.hasFocusTarget()
                    val focused = selectionHeader.findFocus()
                    selectionHeader.playbackState = state
                    selectionHeader.progressView.visibility = if (state == PlaybackState.PREPARING) View.VISIBLE else View.GONE
                    selectionHeader.failureView.visibility = if (selectionHeader.playbackState != PlaybackState.FAILED) View.GONE else View.VISIBLE
                    // Only the states at ordinal 1 and 2 show a status text
                    selectionHeader.statusText.text = when (selectionHeader.playbackState.ordinal) {
                        1 -> selectionHeader.context.getString(R.string.live_preview_loading)
                        2 -> selectionHeader.context.getString(R.string.live_preview_muted)
                        else -> ""
                    }
                    selectionHeader.refreshContent()
                    selectionHeader.refreshActions()
                    if (hadFocusTarget != selectionHeader.hasFocusTarget()) {
                        selectionHeader.onFocusTargetChanged.invoke()
                    }
                    // Move focus back into the header when the focused view was hidden
                    if (focused != null && !focused.isShown && selectionHeader.isShown && selectionHeader.isShown && selectionHeader.previewTarget != null && selectionHeader.hasFocusTarget()) {
                        selectionHeader.actionButton.requestFocus()
                    }
                }
                // Posting defers the follow-up action until after this callback has returned.
                activity.list.post(MainActivityAction(activity, 2))
                return kotlin.Unit
            }
            3 -> {
                val kind = p1 as String
                // Inside the categories list this callback does nothing.
                if (!activity.inCategories) {
                    activity.openCategory(kind)
                }
                return kotlin.Unit
            }
            4 -> {
                val row = p1 as ChannelRow
                activity.rowCallbacks.onRowAction.invoke(row)
                return kotlin.Unit
            }
            5 -> {
                val kind = p1 as String
                val state = activity.viewModel.uiState.value
                // Switching kind needs an initialized, updatable state with a generation.
                // Otherwise the choice is dropped.
                if (!state.initialized || !state.canUpdate || state.generation == null) return kotlin.Unit
                // The source is remembered so it can be checked again after the ad step below.
                val sourceId = state.sourceId
                // Without an interstitial manager the category switch happens at once.
                val adManager = activity.interstitial ?: run {
                    activity.pendingCategory = kind
                    activity.inCategories = false
                    activity.viewModel.setMediaKind(kind)
                    activity.reload()
                    return kotlin.Unit
                }
                // Once the ad was dismissed, this tap does not switch category.
                if (adManager.wasDismissed) return kotlin.Unit
                if (!adManager.isShowing) {
                    adManager.showAdIfReady()
                }
                val stable = activity.viewModel.uiState.value
                // State is read again so the switch only happens if the screen is still on
                // categories and the source has not changed since the tap.
                if (!activity.inCategories || !stable.initialized || !stable.canUpdate || stable.generation == null || stable.sourceId != sourceId) return kotlin.Unit
                activity.pendingCategory = kind
                activity.inCategories = false
                activity.viewModel.setMediaKind(kind)
                activity.reload()
                return kotlin.Unit
            }
            6 -> {
                val status = p1 as OnBackPressedCallback
                if (!activity.inCategories && activity.viewModel.uiState.value.canUpdate) {
                    // Only "live", "movie" and "series" are remembered, so the category list can
                    // restore that kind. Any other kind leaves pendingCategory untouched.
                    val restore = activity.viewModel.uiState.value.kind.takeIf { it in arrayOf("live", "movie", "series") }
                    if (restore != null) {
                        activity.pendingCategory = restore
                    }
                    activity.inCategories = true
                    activity.reload()
                } else {
                    // From the categories list, or when updates are not allowed, back leaves the
                    // screen.
                    activity.goBack()
                }
                return kotlin.Unit
            }
            7 -> {
                val row = p1 as ChannelRow
                val kind = row.kind
                val rowId = row.id
                // The preference defaults to true, so a live row previews first unless the user
                // turned this off.
                if (kind == "live" && PlaybackPreferences(activity).prefs.getBoolean("live_preview_first", true)) {
                    val state = activity.viewModel.uiState.value
                    // Ignores rows that are no longer in the loaded page.
                    if (state.generation == null || state.page.rows.none { it == row }) return kotlin.Unit
                    // Ignores taps while a load is running, while the activity is busy, or when
                    // the parental lock blocks the row's group or adult flag.
                    if (activity.pendingLoadJob?.isActive == true || activity.busy || !ParentalLock(activity).isAllowed(row.group, row.adult)) return kotlin.Unit
                    if (activity.canPreview(state) && activity.selectionHeader.isShown) {
                        // A second tap on a row that is already being previewed plays it fully.
                        // For example, the first tap on channel A starts its preview and the next
                        // tap on A calls playRow.
                        if (activity.selectionHeader.hasPreviewAttempt && activity.selectionHeader.selectedRow?.id == rowId) {
                            activity.playRow(row)
                        } else {
                            // The old preview is stopped before the new row is selected, detailed
                            // and played in the header.
                            activity.pendingId = rowId
                            activity.previewController?.stop()
                            activity.selectionHeader.selectRow(row)
                            activity.liveBrowser?.updateDetail(row)
                            activity.previewController?.play(row, null)
                        }
                    } else {
                        activity.playRow(row)
                    }
                } else {
                    activity.playRow(row)
                }
                return kotlin.Unit
            }
            8 -> {
                val row = p1 as ChannelRow
                val rowId = row.id
                val state = activity.viewModel.uiState.value
                // Selection is ignored while the page is loading or failed, or when the row's id
                // is absent from it.
                if (state.pageLoading || state.pageFailure || state.page.rows.none { it.id == rowId }) return kotlin.Unit
                // A locked row updates neither the pending id nor the detail.
                if (ParentalLock(activity).isAllowed(row.group, row.adult)) {
                    activity.pendingId = rowId
                    activity.liveBrowser?.updateDetail(row)
                }
                return kotlin.Unit
            }
            else -> {
                val row = p1 as ChannelRow
                val kind = row.kind
                // An open dialog consumes the event, so a second dialog is not stacked.
                if (activity.activeDialog?.isShowing == true) {
                    handled = true
                } else {
                    val state = activity.viewModel.uiState.value
                    // The dialog is offered only for an allowed row when no play or load job is
                    // active and the activity is not busy.
                    if (activity.isRowAllowed(state, row) && activity.playJob?.isActive != true && !activity.busy && activity.pendingLoadJob?.isActive != true) {
                        // Entries 0 and 1 are always present and entry 2 (EPG) exists only for
                        // live rows. ChoiceClickListener resolves the tapped index against this
                        // order.
                        val actions = buildList {
                            add(
                                activity.getString(
                                    if (kind == "series" && row.playbackId == null) {
                                        R.string.catalog_open_series
                                    } else {
                                        R.string.play
                                    },
                                ),
                            )
                            add(activity.getString(if (row.favorite) R.string.remove_favorite else R.string.add_favorite))
                            if (kind == "live") add(activity.getString(R.string.epg))
                        }
                        val dialog = DialogViews.createDialogBuilder(activity).setTitle(row.name).setItems(actions.toTypedArray(), ChoiceClickListener(activity, row, state, 3)).setNegativeButton(R.string.cancel, null).create()
                        activity.activeDialog = dialog
                        // The function is stored together with the dialog so that later steps can
                        // act on this row and state.
                        activity.actionFunction = SampleActionFunction(activity, state, row)
                        // The dismiss listener receives this dialog instance.
                        dialog.setOnDismissListener(MainDialogDismissListener(activity, dialog, 5))
                        DialogViews.styleDialog(dialog, true)
                        handled = true
                    }
                }
                // The result is false only when the row is not allowed or work is in progress.
                return handled
            }
        }
    }
}
