/*
 * Bundles the main screen's small actions into one function object; the mode number fixed at
 * construction picks the branch that invoke runs. Most branches act on MainActivity and its view
 * model and return Unit. Mode 3 returns the selection header's selected row and mode 4 returns a
 * Boolean, so callers of those modes read the result. Some modes pass another instance of this
 * class to runProtected instead of acting directly: 2 wraps 26, 6 wraps 25, 18 wraps 28 and 21
 * wraps 23. Dialog-opening modes read the catalog state once and hand that snapshot to the click
 * listener they create.
 */
package app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.valvitix.direct.R
import app.background.DialogClickAction
import app.background.ParentalLock
import dev.valvitix.prototype.MainActivity
import dev.valvitix.prototype.PairingActivity
import dev.valvitix.prototype.ParentalActivity
import dev.valvitix.prototype.SettingsActivity
import app.util.CommonUtils

class MainActivityAction2(private val activity: MainActivity, private val mode: Int) : () -> Any? {

    override fun invoke(): Any? {
        when (mode) {
            0 -> {
                val sleepTimer = activity.sleepTimer
                // The toast shows only when this call stopped an active timer; a missing or
                // inactive timer leaves nothing to report.
                if (sleepTimer != null && sleepTimer.isActive) {
                    sleepTimer.cancel()
                    Toast.makeText(activity, R.string.sleep_timer_expired, Toast.LENGTH_LONG).show()
                }
                return Unit
            }
            1 -> {
                activity.sleepTimer?.cancel()
                // Finds the current page row whose id equals lastRowId. With no lastRowId, or no
                // such row on the page, showRow receives null.
                val channelRow = activity.viewModel.uiStateFlow.value.page.rows.firstOrNull { row ->
                    val lastRowId = activity.lastRowId
                    lastRowId != null && row.id == lastRowId
                }
                activity.showRow(channelRow)
                return Unit
            }
            2 -> {
                activity.runProtected(
                    MainActivityAction2(activity, 26))
                return Unit
            }
            3 -> {
                return activity.selectionHeader.selectedRow
            }
            4 -> {
                // Returns true only when selection is available for the current state, the header
                // is shown and the activity is at least RESUMED; otherwise it returns false.
                var flag0 = false
                if (activity.isSelectionAvailable(activity.viewModel.uiStateFlow.value)) {
                    val header = activity.selectionHeader
                    if (header.isShown
                        && activity.lifecycle.currentState.compareTo(Lifecycle.State.RESUMED) >= 0) {
                        flag0 = true
                    }
                }
                return flag0
            }
            5 -> {
                activity.startActivity(
                    Intent(activity, SettingsActivity::class.java))
                return Unit
            }
            6 -> {
                activity.runProtected(
                    MainActivityAction2(activity, 25))
                return Unit
            }
            7 -> {
                val channelPagingViewModel0 = activity.viewModel
                channelPagingViewModel0.userInteracted = true
                // Steps the saved offset back by 100 and clamps it at zero before reloading, so
                // 250 becomes 150 and 40 becomes 0.
                val offset = -1L * 100 + channelPagingViewModel0.savedScrollOffset
                channelPagingViewModel0.savedScrollOffset = if (offset < 0L) 0L else offset
                channelPagingViewModel0.loadPage(0L)
                return Unit
            }
            8 -> {
                val channelPagingViewModel1 = activity.viewModel
                channelPagingViewModel1.userInteracted = true
                // Steps the offset forward by 100; the clamp only matters if the saved offset was
                // already below -100.
                val offset = 100 + channelPagingViewModel1.savedScrollOffset
                channelPagingViewModel1.savedScrollOffset = if (offset < 0L) 0L else offset
                channelPagingViewModel1.loadPage(0L)
                return Unit
            }
            9 -> {
                activity.startActivity(
                    Intent(activity, ParentalActivity::class.java))
                return Unit
            }
            10 -> {
                activity.startActivity(
                    Intent(activity, SettingsActivity::class.java))
                return Unit
            }
            11 -> {
                activity.openOverflowMenu()
                return Unit
            }
            12 -> {
                // Unlike mode 19, which requests a session with no checks, this requires canUpdate
                // and no load in progress.
                if (activity.viewModel.uiStateFlow.value.canUpdate
                    && !activity.viewModel.uiStateFlow.value.loading) {
                    activity.viewModel.requestSession()
                }
                return Unit
            }
            13 -> {
                val catalogState2 = activity.viewModel.uiStateFlow.value
                // The clear dialog opens only when the catalog is idle, a search is pending and
                // the activity is resumed, and an already showing clear dialog blocks a second
                // one. The state read here is the snapshot that ListDialogClickListener mode 0
                // checks again when the user confirms.
                if (catalogState2.initialized && !catalogState2.loading
                    && !catalogState2.mutationBusy && activity.viewModel.hasPendingSearch()
                    && activity.lifecycle.currentState.compareTo(Lifecycle.State.RESUMED) >= 0) {
                    val alertDialog0 = activity.clearDialog
                    if (alertDialog0 == null || !alertDialog0.isShowing) {
                        val builder = DialogViews.createDialogBuilder(activity)
                            .setTitle(R.string.clear)
                            .setMessage(R.string.clear_message)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.clear,
                                ListDialogClickListener(activity, catalogState2, 0))
                        val alertDialog1 = DialogViews.createAndShow(builder)
                        // The new dialog is kept in clearDialog so that the showing check above
                        // can see it next time.
                        activity.clearDialog = alertDialog1
                        alertDialog1.setOnDismissListener(
                            MainDialogDismissListener(activity, alertDialog1, 2))
                    }
                }
                return Unit
            }
            14 -> {
                activity.viewModel.cancelLoading()
                return Unit
            }
            15 -> {
                val channelPagingViewModel3 = activity.viewModel
                // Reads uiState, not uiStateFlow. An uninitialized library is loaded in full; an
                // initialized one is only refreshed.
                if (!channelPagingViewModel3.uiState.value.initialized) {
                    channelPagingViewModel3.loadLibrary()
                } else {
                    channelPagingViewModel3.refresh(false)
                }
                return Unit
            }
            16 -> {
                activity.webServerSession?.onDisabled()
                return Unit
            }
            17 -> {
                // The first callback runs mode 24, which reloads page 0; the second does nothing.
                app.util3.AppUtils.showParentalDialog(activity, { MainActivityAction2(activity, 24).invoke() },
                    {})
                return Unit
            }
            18 -> {
                activity.runProtected(
                    MainActivityAction2(activity, 28))
                return Unit
            }
            19 -> {
                activity.viewModel.requestSession()
                return Unit
            }
            20 -> {
                val parentalLock0 = ParentalLock(activity)
                val catalogState5 = activity.viewModel.uiStateFlow.value
                // The category list needs categories that are not blocked, a page that finished
                // loading without failure and a resumed activity. Only one category dialog shows
                // at a time.
                if (!activity.categoriesBlocked && !catalogState5.pageLoading
                    && !catalogState5.pageFailure
                    && activity.lifecycle.currentState.compareTo(Lifecycle.State.RESUMED) >= 0) {
                    val alertDialog2 = activity.categoryDialog
                    if (alertDialog2 == null || !alertDialog2.isShowing) {
                        val list1 = catalogState5.categories
                        // First entry stands for "all categories", the rest follow the state's order
                        val items = arrayOf(activity.getString(R.string.all_categories)) + list1.map(Any::toString).toTypedArray()
                        // Index 0 preselects the all-categories entry. A saved category the
                        // parental lock disallows is dropped, and a category missing from the list
                        // gives indexOf -1, so the index is 0 as well. With [A, B, C] and B saved,
                        // the index is 2.
                        var index1 = 0
                        var s0 = activity.viewModel.uiStateFlow.value.category
                        if (s0 != null) {
                            if (!parentalLock0.isAllowed(s0, false)) {
                                s0 = null
                            }
                            if (s0 != null) {
                                index1 = list1.indexOf(s0) + 1
                            }
                        }
                        val builder = DialogViews.createDialogBuilder(activity)
                            .setTitle(R.string.categories)
                            .setSingleChoiceItems(items, index1,
                                ChoiceClickListener(activity, list1, catalogState5, 2))
                            .setNegativeButton(R.string.cancel, null)
                        val alertDialog3 = DialogViews.createAndShow(builder)
                        activity.categoryDialog = alertDialog3
                        alertDialog3.setOnDismissListener(MainDialogDismissListener(activity, alertDialog3, 3))
                    }
                }
                return Unit
            }
            21 -> {
                activity.runProtected(
                    MainActivityAction2(activity, 23))
                return Unit
            }
            22 -> {
                val catalogState6 = activity.viewModel.uiStateFlow.value
                if (catalogState6.initialized && !catalogState6.loading) {
                    val s1 = catalogState6.failureId
                    val flag1 = catalogState6.canUpdate
                    // With both canUpdate and a failure id, the user chooses which diagnostics to
                    // show. With only the failure id they open for it directly; with only
                    // canUpdate they open with a null id; with neither, nothing happens.
                    if (flag1 && s1 != null) {
                        val builder = DialogViews.createDialogBuilder(activity)
                            .setTitle(R.string.diagnostic_choice_title)
                            .setItems(
                                arrayOf(activity.getString(R.string.diagnostic_choice_current),
                                    activity.getString(R.string.diagnostic_choice_failed)),
                                DialogClickAction(6, activity, s1))
                            .setNegativeButton(R.string.cancel, null)
                        DialogViews.createAndShow(builder)
                    } else if (s1 != null) {
                        MainActivity.showDiagnostics(activity, s1, true)
                    } else if (flag1) {
                        MainActivity.showDiagnostics(activity, s1, false)
                    }
                }
                return Unit
            }
            23 -> {
                activity.pairingLauncher.launch(Intent(
                    activity, PairingActivity::class.java))
                return Unit
            }
            24 -> {
                activity.viewModel.loadPage(0L)
                return Unit
            }
            25 -> {
                if (activity.pendingImport == null) {
                    val catalogState7 = activity.viewModel.uiStateFlow.value
                    activity.pendingImport = ImportSelection(catalogState7.sourceId,
                        catalogState7.generation)
                    try {
                        activity.importLauncher.launch(arrayOf("*/*"))
                    } catch (e: ActivityNotFoundException) {
                        // When no activity can handle the picker, the pending selection is cleared
                        // again so a later attempt is not blocked, and a toast is shown.
                        activity.pendingImport = null
                        Toast.makeText(activity, R.string.picker_missing, Toast.LENGTH_LONG).show()
                    }
                }
                return Unit
            }
            26 -> {
                activity.openListEditor(activity.viewModel.accountId)
                return Unit
            }
            27 -> {
                activity.viewModel.cancelLoading()
                return Unit
            }
            28 -> {
                activity.openSourceEditor(null)
                return Unit
            }
        }
        // Reached only when the mode is outside 0 to 28, because each handled branch returns
        // before this point.
        activity.pendingAction = null
        return Unit
    }
}
