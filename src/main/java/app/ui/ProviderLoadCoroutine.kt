/*
 * Runs one of three suspendable jobs chosen by mode: cancelling a backup view model's transfer,
 * committing a successful backup outcome under a global lock, or running a single-flight
 * background sync. Modes 0 and 1 cast owner to the view model; mode 0 casts argument to a nullable
 * transport, mode 1 to a success outcome, and any other mode to a Context.
 */
package app.ui

import android.content.Context
import app.backup.BackupManager
import app.backup.CommittedPendingGuide
import app.backup.PendingGuide
import app.backup.SuccessOutcome
import kotlinx.coroutines.flow.update
import kotlin.coroutines.coroutineContext

/** Coroutine body; [mode] selects which of three tasks it runs. */
class ProviderLoadCoroutine(
    private val owner: Any?,
    private val argument: Any?,
    private val mode: Int
) : suspend () -> Any {
    override suspend fun invoke(): Any = when (mode) {
        // Cancellation cleanup.
        0 -> {
            val viewModel = owner as BackupViewModel
            val document = argument as DownloadTransport?
            try {
                viewModel.closeStream()
            } finally {
                // Only encrypted downloads have their document deleted, and this runs even if
                // closing the stream throws, before session and restored files are cleared.
                if (document != null && document.encrypted) {
                    viewModel.deleteDocument(document.uri)
                }
                viewModel.session = null
                viewModel.restoredFiles = null
            }
            // Reached only when closing succeeds, so an exception from closeStream skips the
            // CANCELLED phase after cleanup.
            viewModel.state.update {
                it.copy(phase = BackupPhase.CANCELLED)
            }
            Unit
        }
        // Commits a successful outcome and hands the final result to the view model.
        1 -> {
            val context = coroutineContext
            val viewModel = owner as BackupViewModel
            val manager = viewModel.backupManager
            val outcome = argument as SuccessOutcome
            // Starts as the uncommitted outcome and is upgraded only if the commit is confirmed.
            var result: PendingGuide = outcome
            val callback = ContextBoundCallback(2, context)
            synchronized(BackupManager.lock) {
                try {
                    // The session id is checked before and after the commit, so a session swapped
                    // during the commit leaves the outcome uncommitted.
                    if (manager.sessions.currentId() == outcome.sessionId) {
                        manager.guideStore.commit(outcome.key, callback)
                        if (manager.sessions.currentId() == outcome.sessionId) {
                            val entry = manager.sessions.find(outcome.key)
                            // The result is upgraded only when the key's entry exists and is no
                            // longer pending.
                            if (entry != null && !entry.pending) {
                                result = CommittedPendingGuide(outcome.guide)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failure leaves the original outcome as the result.
                }
            }
            viewModel.deliverResult(result)
            Unit
        }
        // Runs a background sync unless one is already in progress; true on success.
        else -> {
            // compareAndSet lets only one caller run the sync at a time, and concurrent callers
            // get false at once.
            if (BackgroundSync.inProgress.compareAndSet(false, true)) {
                val failed = try {
                    val context = argument as Context
                    runCatching {
                        BackgroundSync.save(context, BackgroundSync.load(context))
                    }.isFailure
                } finally {
                    // The flag is cleared in finally, so a failed cast still allows later runs,
                    // while runCatching turns load or save errors into false.
                    BackgroundSync.inProgress.set(false)
                }
                !failed
            } else {
                false
            }
        }
    }
}
