/*
 * Applies a hide or show change for a category on the IO dispatcher, then reloads the snapshot and
 * publishes one screen state holding the refreshed snapshot, with an error resource if the change
 * reported failure.
 */
package app.ui

import app.backup.CategoryVisibilitySnapshot
import com.valvitix.direct.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CategoryVisibilityViewModel.loadCategoryVisibility(
    target: String?,
    snapshot: CategoryVisibilitySnapshot,
    hide: Boolean,
) {
    try {
        val updated = withContext(Dispatchers.IO) {
            applyCategoryVisibility(target, snapshot, hide)
        }
        // The reload runs even when the update returned false, so the screen shows current data
        // with the error.
        val refreshed = withContext(Dispatchers.IO) {
            reloadCategoryVisibility(snapshot)
        }
        state.value = ScreenState(
            snapshot = refreshed,
            error = if (updated) 0 else R.string.category_visibility_failed,
        )
    } catch (error: Exception) {
        // Cancellation is rethrown to stop the coroutine; other failures keep the old snapshot,
        // clear busy and set the error.
        if (error is CancellationException) throw error
        state.value = state.value.copy(
            busy = false,
            error = R.string.category_visibility_failed,
        )
    }
}
