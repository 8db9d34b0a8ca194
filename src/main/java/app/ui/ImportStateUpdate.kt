/*
 * Applies one library load result to the view model. The update runs only if the view model's load
 * token is still the one captured and it is still loading, so stale results are dropped. It then
 * records the position, stores the result's three parts and reloads from page 0.
 */
package app.ui

import app.home.SourceConfig
import com.valvitix.direct.R

class ImportStateUpdate(
    private val viewModel: LibraryViewModel,
    private val expectedTag: Any?,
    private val position: Long,
    private val loadResult: Triple<String?, SourceConfig?, String?>?,
    private val source: SourceConfig,
) {

    fun run() {
        val uiState = viewModel.uiState
        if (viewModel.loadToken !== expectedTag || !uiState.value.loading) return
        uiState.value = uiState.value.copy(
            imported = position,
        )
        loadResult?.let {
            viewModel.selectedItemId = it.first
            viewModel.sourceConfig = it.second
            viewModel.accountId = it.third
            // A non-xtream source sets the importing-available message, while xtream keeps the
            // current one. The library counts as available when the first part is non-null.
            uiState.value = uiState.value.copy(
                message =
                    if (source.kind != "xtream") R.string.importing_available
                    else uiState.value.message,
                liveAvailableDuringImport = it.first != null,
            )
            viewModel.loadPage(0L)
        }
    }
}
