/*
 * Collects the add-list view model's UI state into the loading spinner while the activity is at
 * least started; repeatOnLifecycle cancels the collection on stop and restarts it on the next
 * start.
 */
package app.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.flow.StateCollector
import dev.valvitix.prototype.AddListActivity

class AddListWatcher(
    private val activity: AddListActivity,
    private val state: LoadingSpinnerView,
) {
    suspend fun observeWhileStarted() {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            collectFormState()
        }
    }

    private suspend fun collectFormState() {
        activity.viewModel.uiStateReader.collect(StateCollector(state, activity, 2))
    }
}
