/*
 * Runs one of three LibraryViewModel jobs, chosen by mode. Mode 0 collects session state through a
 * kind-0 HistoryStatusCollector. Mode 1 reads a SourceConfig on the IO dispatcher and starts a
 * load. Any other mode passes uiStateFlow to s7.t_2.e.
 */
package app.ui

import app.home.SourceConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StatusCoroutine(private val owner: LibraryViewModel, private val mode: Int) {
    suspend fun run(): Any? {
        return when (mode) {
            // collect suspends until the flow completes. Each emitted value reaches
            // applySessionEvent.
            0 -> owner.sessionManager.sessionState.collect(HistoryStatusCollector(0, owner))
            1 -> {
                val config = withContext(
                    Dispatchers.IO,
                    PairedFilesCleanup(
                        owner,
                        null,
                        0,
                    ),
                ) as SourceConfig?
                if (config != null) {
                    config.validate()
                    owner.startLoad(config, null)
                }
                Unit
            }
            else -> {
                s7.t_2.e(owner.uiStateFlow, MultiStateCoroutine(2, null, 2))
            }
        }
    }
}
