/*
 * Runs one backup job for a chosen document and moves BackupViewModel.state through its phases.
 * Encrypted documents go to DispatchingAction on the IO dispatcher (EXPORTING, then EXPORTED).
 * Other documents are opened, restored into viewModel.stream and have their first page read
 * (VALIDATING, then READY). On every exit the finally block wipes the password, settles the ticket
 * and releases the active request.
 */
package app.ui

import app.listeners.DispatchingAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

class PlaylistImportCoroutine(
    private val viewModel: BackupViewModel,
    private val document: BackupDocument,
    private val options: Map<String, Any?>,
    private val password: CharArray,
    private val ticket: PendingUri?
) {

    suspend fun run() {
        val context = coroutineContext
        var completed = false
        try {
            viewModel.backupService.value.cleanupStaleBackups(JobInvoker(0, context))
            // A locked service fails check with IllegalStateException, so the job goes straight to
            // the finally block with completed still false.
            check(viewModel.backupService.value.isUnlocked())
            if (document.encrypted) {
                viewModel.state.update { it.copy(phase = BackupPhase.EXPORTING) }
                withContext(Dispatchers.IO) { DispatchingAction(viewModel, options, document, password, context, 6).invoke() }
                // completed is set only after the work succeeds, so an exception before this point
                // makes the finally block treat the run as failed.
                completed = true
                viewModel.state.update { it.copy(phase = BackupPhase.EXPORTED) }
            } else {
                viewModel.state.update { it.copy(phase = BackupPhase.VALIDATING) }
                // use closes the input stream whether restoreFrom returns or throws; a null stream
                // from the resolver fails requireNotNull.
                viewModel.app.contentResolver.openInputStream(document.uri).use { stream ->
                    requireNotNull(stream)
                    viewModel.stream = viewModel.backupService.value.restoreFrom(stream, password, JobInvoker(0, context))
                }
                val prepared = checkNotNull(viewModel.stream)
                val page = prepared.readPage(0L, JobInvoker(0, context))
                viewModel.verifiedNames = options
                completed = true
                viewModel.state.update {
                    it.copy(phase = BackupPhase.READY, sourcePage = page, selectedSource = null)
                }
            }
        } finally {
            // Zeroes the caller's password characters on every exit path, cancellation included.
            password.fill('\u0000')
            if (completed) {
                ticket?.unconsumed?.set(false)
            } else if (ticket != null) {
                // NonCancellable lets finishRestore run even when the failure was this coroutine
                // being cancelled.
                withContext(NonCancellable) { viewModel.finishRestore(ticket) }
            }
            // Identity check: the active request is cleared only if it is still this ticket, so a
            // newer request is left in place.
            if (viewModel.activeRequest === ticket) {
                viewModel.activeRequest = null
            }
            // Only a failed unencrypted run closes the stream; a successful one leaves
            // viewModel.stream open with its first page shown.
            if (!completed && !document.encrypted) {
                viewModel.closeStream()
            }
        }
    }
}
