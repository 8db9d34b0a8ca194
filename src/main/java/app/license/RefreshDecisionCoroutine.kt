/*
 * Suspend entry point that takes the view model's store and calls its execute.
 */
package app.license

import app.coroutines.TaskScope

/** Suspend block started from the view model; [mode] 0 prepares the query operation, any other mode the restore operation. */
class RefreshDecisionCoroutine(
    private val viewModel: LicenseViewModel,
    private val mode: Int,
) {
    suspend operator fun invoke(scope: TaskScope) {
        val store = viewModel.store
        MapNetworkStateCoroutine(store, if (mode == 0) 0 else 1)
        store.refresh()
    }
}
