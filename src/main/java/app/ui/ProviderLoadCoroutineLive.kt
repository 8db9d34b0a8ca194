package app.ui

import android.content.Context
import kotlinx.coroutines.flow.update

/**
 * Coroutine body; [mode] selects which of three tasks it runs. The live part of
 * ProviderLoadCoroutine.kt: modes 0 (backup cancel) and 2 (VPN session release), which project code
 * constructs. Mode 1 commits another version's backup outcome (a guide store and session registry
 * that BackupManager doesn't hold) and nothing constructs it; ProviderLoadCoroutine.kt stays as it
 * came, out of the build.
 */
class ProviderLoadCoroutine(
    private val owner: Any?,
    private val argument: Any?,
    private val mode: Int
) : suspend () -> Any {
    /**
     * Modes 0 and 1 return Unit; the other mode returns a Boolean.
     */
    override suspend fun invoke(): Any = when (mode) {
        // Cancellation cleanup.
        0 -> {
            val viewModel = owner as BackupViewModel
            val document = argument as BackupDocument?
            try {
                viewModel.closeStream()
            } finally {
                if (document != null && document.encrypted) {
                    viewModel.deleteDocument(document.uri)
                }
                viewModel.session = null
                viewModel.restoredFiles = null
            }
            viewModel.state.update {
                it.copy(phase = BackupPhase.CANCELLED)
            }
            Unit
        }
        // Runs a background sync unless one is already in progress; true on success.
        else -> {
            // The flag admits one sync at a time; a concurrent caller gets false at once.
            if (BackgroundSync.inProgress.compareAndSet(false, true)) {
                val failed = try {
                    val context = argument as Context
                    runCatching {
                        BackgroundSync.save(context, BackgroundSync.load(context))
                    }.isFailure
                } finally {
                    // Reset in finally, so a failed cast or a failed sync never leaves the flag
                    // stuck.
                    BackgroundSync.inProgress.set(false)
                }
                // True only when both load and save completed without throwing.
                !failed
            } else {
                false
            }
        }
    }
}
