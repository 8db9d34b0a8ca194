/*
 * Loads a playlist source in one suspending call: PlaylistImporter runs on the IO dispatcher and
 * ImportResultHandler processes its result, while any exception goes to PortalConnectCoroutine
 * instead. Shared Ref holders, created here plus the caller's attempts, are handed to the importer
 * and both handlers so they see each other's updates. Result and error handling run under
 * NonCancellable so they complete even if the caller is cancelled, and ImportErrorCoroutine runs
 * last on the main thread through the finally block.
 */
package app.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import app.backup.SavedImportTarget
import app.home.SourceConfig

internal class SourceLoadCoroutine(
    private val dialogState: DialogStateHolder,
    private val forceRefresh: Boolean,
    private val viewModel: LibraryViewModel,
    private val source: SourceConfig,
    private val url: String,
    private val attempts: Ref.ObjectRef<String>,
    private val listener: LoadCallback,
    private val payload: Any,
    private val sourceName: String,
    private val title: String,
    private val subtitle: String
) {
    suspend fun run() {
        val notified = Ref.BooleanRef()
        val imported = Ref.BooleanRef()
        val progress = Ref.BooleanRef()
        val lastEntry = Ref.ObjectRef<SavedImportTarget?>()
        try {
            try {
                val importer = PlaylistImporter(
                    dialogState,
                    forceRefresh,
                    viewModel,
                    source,
                    url,
                    lastEntry,
                    attempts,
                    listener,
                    progress,
                    payload,
                    imported,
                    sourceName
                )
                val result = withContext(Dispatchers.IO) {
                    importer.importAll()
                }
                // NonCancellable lets the result be applied even if the scope is cancelled right
                // after importAll returns.
                withContext(NonCancellable) {
                    ImportResultHandler(
                        notified,
                        viewModel,
                        source,
                        sourceName,
                        url,
                        progress,
                        imported,
                        result,
                        attempts,
                        lastEntry
                    ).run()
                }
            } catch (error: Exception) {
                // Catching Exception also catches CancellationException, so a cancelled import is
                // routed here too.
                withContext(NonCancellable) {
                    PortalConnectCoroutine(
                        notified,
                        source,
                        viewModel,
                        forceRefresh,
                        lastEntry,
                        error,
                        progress,
                        attempts
                    ).run()
                }
            }
        } finally {
            // Runs on the main thread even when the load was cancelled
            withContext(NonCancellable + Dispatchers.Main) {
                ImportErrorCoroutine(viewModel, payload, title, subtitle).run()
            }
        }
    }
}
