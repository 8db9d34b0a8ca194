/*
 * Applies a category hide or show change, then reloads the snapshot, both on the IO dispatcher and
 * in that order, and publishes the result to categoryState.
 */
package app.ui

import app.backup.CategoryVisibilitySnapshot
import com.valvitix.direct.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun StartupActivity.loadCategoryVisibility(
    target: String,
    snapshot: CategoryVisibilitySnapshot,
    hide: Boolean,
) {
    try {
        val updated = withContext(Dispatchers.IO) {
            applyCategoryVisibility(target, snapshot, hide)
        }
        val refreshed = withContext(Dispatchers.IO) {
            reloadCategoryVisibility(snapshot)
        }
        categoryState.value = CategoryVisibilityState(
            snapshot = refreshed,
            messageRes = if (updated) 0 else R.string.category_visibility_failed,
        )
    } catch (error: Exception) {
        // Cancellation must propagate rather than show as a failure.
        if (error is CancellationException) throw error
        categoryState.value = categoryState.value.copy(
            loading = false,
            messageRes = R.string.category_visibility_failed,
        )
    }
}
