/*
 * Moves focus to the first row of MainActivity's list, but only while the screen still matches the
 * request and catalog this task was built for.
 */
package app.ui

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import dev.valvitix.prototype.MainActivity

internal class FocusRestoreTask3(
    private val activity: MainActivity,
    private val requestId: Long,
    private val pendingState: CatalogUiState,
    private val focusView: View,
) : Runnable {
    override fun run() {
        val currentState = activity.viewModel.uiStateFlow.value
        // Every condition must hold. A newer request id, another catalog, a state below RESUMED, a
        // showing dialog, a hidden list, focus moved off focusView, or a loading or failed page
        // makes it do nothing.
        if (requestId != activity.lastRequestId ||
            !MainActivity.isSameCatalog(pendingState, currentState) ||
            !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
            activity.dialogShowing ||
            !activity.list.isShown ||
            activity.currentFocus != focusView ||
            !activity.list.hasWindowFocus() ||
            currentState.pageLoading ||
            currentState.pageFailure) return
        // If row 0 has no bound view holder yet, the call is skipped and focus stays put.
        activity.list.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
    }
}
