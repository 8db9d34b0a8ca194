package app.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.flow.StateCollector
import dev.valvitix.prototype.CategoryVisibilityActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Mode 0 collects the view model's UI state; any other mode repeats that collection
 * each time the activity is at least STARTED.
 */
class CategoryVisibilityCoroutine(
    val activity: CategoryVisibilityActivity,
    val state: LoadingSpinnerView,
    val mode: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any mode other than 0 wraps a mode-0 instance, so collection is cancelled below STARTED
        // and restarted on each return to STARTED.
        when (mode) {
            // collect only returns when the flow completes, so this suspends for the life of the
            // coroutine.
            0 -> activity.viewModel.value.state.collect(
                StateCollector(state, activity, 3),
            )
            else -> activity.repeatOnLifecycle(
                Lifecycle.State.STARTED,
                CategoryVisibilityCoroutine(activity, state, 0),
            )
        }
    }
}
