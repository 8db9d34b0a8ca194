/*
 * Redraws the main screen from the view model's current state. It passes its captured rows, scroll
 * views and selection holders to renderCurrent along with the selected category, then redraws
 * settings. While selectionHeader reports active playback, it also queues a restore of list focus.
 */
package app.ui

import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import dev.valvitix.prototype.MainActivity

class ActivityRefreshAction(
    val activity: MainActivity,
    val groupRow: LinearLayout,
    val groupContainer: LinearLayout,
    val groupSelection: kotlin.jvm.internal.Ref.ObjectRef<Boolean?>,
    val groupScroll: HorizontalScrollView,
    val categorySelection: kotlin.jvm.internal.Ref.ObjectRef<Boolean?>,
    val categoryRow: LinearLayout,
    val scrollPending: kotlin.jvm.internal.Ref.BooleanRef,
    val categoryScroll: HorizontalScrollView
) : () -> Unit {
    override fun invoke() {
        val selected = activity.viewModel.uiState.value.category
        activity.renderCurrent(
            groupRow,
            groupContainer,
            groupSelection,
            groupScroll,
            categorySelection,
            categoryRow,
            scrollPending,
            categoryScroll,
            selected
        )
        activity.renderSettings()
        // State and pendingFocusId are read into locals before posting, so the queued restore uses
        // the values from this refresh, not whatever they hold when the block later runs.
        if (activity.selectionHeader.isPlaybackActive()) {
            val state = activity.viewModel.uiState.value
            val pendingFocusId = activity.pendingFocusId
            // post defers restoreListFocus to the list's UI queue instead of calling it inline.
            activity.list.post { activity.restoreListFocus(pendingFocusId, state) }
        }
    }
}
