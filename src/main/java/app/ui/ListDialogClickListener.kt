/*
 * Handles clicks from two kinds of catalog dialogs, with a mode fixed at construction. Mode 0 is
 * the confirm button of the clear dialog built in MainActivityAction2 mode 13; any other mode
 * reads the click index as a menu choice from 0 to 4. The list field is a snapshot of the catalog
 * state taken when the dialog was built. Each branch first compares the snapshot's sourceId and
 * generation with the view model's current state, so a dialog left open across a reload or a
 * source switch does not act on a different list.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import android.text.InputFilter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import app.backup.ChannelPage
import com.valvitix.direct.R
import app.background.ShowHandler
import dev.valvitix.prototype.MainActivity
import dev.valvitix.prototype.SettingsActivity
import app.home.CallbackDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util.CommonUtils

class ListDialogClickListener(
    private val activity: MainActivity,
    private val list: CatalogUiState,
    private val mode: Int
) : DialogInterface.OnClickListener {

    override fun onClick(
        dialog: DialogInterface?,
        i: Int
    ) {
        when (mode) {
            0 -> {
                // Confirmed clearing: only proceeds while the same list is still shown and idle
                val catalogState1 = activity.viewModel.uiStateFlow.value
                // When any condition fails (the activity is no longer resumed, the catalog is
                // busy, or the snapshot no longer matches), the click does not clear anything and
                // falls through to refresh(false).
                if (activity.lifecycle.currentState.compareTo(Lifecycle.State.RESUMED) >= 0
                    && catalogState1.initialized && !catalogState1.loading && !catalogState1.mutationBusy
                    && catalogState1.sourceId == list.sourceId
                    && catalogState1.generation == list.generation) {
                    val channelPagingViewModel0 = activity.viewModel
                    val uiState = channelPagingViewModel0.uiState
                    // Checks uiState again, not uiStateFlow, before changing it. If reserve
                    // returns null, the click does nothing more and no state is touched.
                    if (uiState.value.initialized && !uiState.value.loading) {
                        val s1 = channelPagingViewModel0.sessionManager.reserve()
                        if (s1 != null) {
                            val s2 = channelPagingViewModel0.accountId
                            val v = channelPagingViewModel0.selectedItemId
                            // Before new work starts, the running page job is cancelled and the
                            // request counter is raised. The state is then reset at once to an
                            // empty, loading page with zero counts, no categories, no failure data
                            // and the clear_running message.
                            channelPagingViewModel0.refreshing = true
                            channelPagingViewModel0.pageJob?.cancel(null)
                            channelPagingViewModel0.requestCounter += 1L
                            uiState.value = uiState.value.copy(
                                loading = true,
                                page = ChannelPage(emptyList(), 0L, 0L),
                                pageLoading = true,
                                pageFailure = false,
                                imported = 0L,
                                invalid = 0L,
                                message = R.string.clear_running,
                                categories = emptyList(),
                                httpStatus = null,
                                failureId = null,
                                mutationBusy = false,
                                refreshing = false
                            )
                            // The reserved value s1 goes both to the launched work and to the
                            // completion handler. invokeOnCompletion runs that handler whether the
                            // job finishes, fails or is cancelled, passing the cause or null.
                            channelPagingViewModel0.viewModelScope.launch {
                                androidx.lifecycle.j0_2(3, channelPagingViewModel0, s1, s2, v)(this) }
                                .invokeOnCompletion { CallbackDispatcher(27, channelPagingViewModel0, s1)(it) }
                        }
                    }
                } else {
                    activity.viewModel.refresh(false)
                }
                return
            }
            else -> {
                val catalogState4 = activity.viewModel.uiStateFlow.value
                val sourceId = list.sourceId
                // When the snapshot no longer matches the current source and generation, the menu
                // choice is ignored; index values outside 0 to 4 also do nothing.
                if (catalogState4.sourceId == sourceId
                    && activity.viewModel.uiStateFlow.value.generation == list.generation) {
                    when (i) {
                        // Renaming needs both a current sourceId and a current generation; if
                        // either is null, no dialog opens.
                        0 -> {
                            val catalogState5 = activity.viewModel.uiStateFlow.value
                            val s = catalogState5.sourceId
                            if (s != null) {
                                val v = catalogState5.generation
                                if (v != null) {
                                    val layout0 = DialogViews.createContentLayout(activity)
                                    val editText0 = DialogViews
                                        .addEditText(layout0, R.string.list_name_label, "", 1)
                                    val texts = arrayOf(editText0)
                                    // Caps the name at 80 characters; the filter cuts longer typed
                                    // or pasted text.
                                    editText0.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(80))
                                    val intRef0 = kotlin.jvm.internal.Ref.BooleanRef()
                                    editText0.addTextChangedListener(CallbackTextWatcher(1, intRef0))
                                    // The positive button gets no listener here. The submit
                                    // function from bindDialogInputs, the field, and the captured
                                    // s and v go to ShowHandler instead, which the dialog calls
                                    // once it is shown.
                                    val alertDialog0 = DialogViews
                                        .createDialogBuilder(activity)
                                        .setTitle(R.string.list_rename)
                                        .setView(DialogViews.wrapInScrollView(activity, layout0))
                                        .setNegativeButton(R.string.cancel, null)
                                        .setPositiveButton(R.string.list_name_save, null)
                                        .create()
                                    @Suppress("UNCHECKED_CAST")
                                    val callback0 = activity.bindDialogInputs(
                                        alertDialog0, texts).submit as () -> Unit
                                    DialogViews.bindImeSubmit(editText0, alertDialog0)
                                    alertDialog0.setOnShowListener(
                                        ShowHandler(alertDialog0, callback0, editText0,
                                            activity, s, v))
                                    DialogViews.styleDialog(alertDialog0, true)
                                    // The saved name fills the field, unless this dialog is gone or the
                                    // user has typed in it meanwhile.
                                    activity.lifecycleScope.launch {
                                        // The lookup runs on the IO dispatcher and the result is
                                        // applied back on the lifecycle scope's main thread. A
                                        // missing saved list fills the field with an empty string.
                                        val saved = withContext(Dispatchers.IO) { activity.findSavedList(s) }
                                        if (activity.inputDialog === alertDialog0 && !intRef0.element) {
                                            editText0.setText(saved?.first.orEmpty())
                                            editText0.selectAll()
                                        }
                                    }
                                }
                            }
                        }
                        1 -> {
                            // A null sourceId returns from onClick without showing the PIN prompt.
                            // UiActionThunk receives the activity and the list snapshot.
                            CommonUtils.showPinPrompt(activity,
                                sourceId ?: return, false,
                                UiActionThunk(activity, list, 1))
                        }
                        2 -> {
                            // Choices 2 and 4 reuse whatever click listeners the activity's update
                            // and clear views carry, instead of repeating that logic here.
                            activity.update.performClick()
                        }
                        3 -> {
                            activity.startActivity(Intent(
                                activity, SettingsActivity::class.java))
                        }
                        4 -> {
                            activity.clear.performClick()
                        }
                    }
                }
                return
            }
        }
    }
}
