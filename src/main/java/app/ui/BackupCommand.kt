/*
 * Runs one of several actions on a BackupActivity, chosen by the integer code it was built with.
 * Codes 0 and 1 start a BackupTransferTask on the activity's lifecycle scope, with true and false
 * respectively. Both are guarded by the shared actionPending flag. Codes 2 to 6 work through the
 * activity's presenter: apply the selected backup, reset, close the screen, or move the source
 * page back or forward. Any other code clears actionPending.
 */
package app.ui

import androidx.lifecycle.lifecycleScope
import dev.valvitix.prototype.BackupActivity
import kotlinx.coroutines.launch

class BackupCommand(
    val loadingIndicator: BackupActivity,
    val currentUser: Int
) : () -> Unit {
    override fun invoke() {
        when (currentUser) {
            0 -> {
                // The flag is set before launching, so a second invoke while a transfer is pending
                // does nothing instead of starting a parallel task.
                if (!loadingIndicator.actionPending) {
                    loadingIndicator.actionPending = true
                    loadingIndicator.lifecycleScope.launch(block = BackupTransferTask(loadingIndicator, true))
                }
            }

            1 -> {
                if (!loadingIndicator.actionPending) {
                    loadingIndicator.actionPending = true
                    loadingIndicator.lifecycleScope.launch(block = BackupTransferTask(loadingIndicator, false))
                }
            }

            2 -> {
                val presenter = loadingIndicator.presenter
                val backup = presenter.selectedBackup
                // A restore starts only when a backup is selected and the presenter's state is not
                // busy; otherwise the call is silently ignored.
                if (backup != null && !presenter.state.value.isBusy()) {
                    presenter.launchRestore(BackupPhase.APPLYING) { presenter.apply(backup) }
                }
            }

            3 -> {
                loadingIndicator.presenter.reset()
            }

            4 -> {
                loadingIndicator.closeScreen()
            }

            5 -> {
                // Step back by 50, never below zero
                val presenter = loadingIndicator.presenter
                val current = presenter.state.value.sourcePage
                // A missing page counts as offset 0. For example, offset 30 gives -20, which is
                // clamped to 0 below, while offset 120 gives 70.
                val offset = (current?.offset ?: 0L) - 50L
                presenter.seekTo(if (offset >= 0L) offset else 0L)
            }

            6 -> {
                val current = loadingIndicator.presenter.state.value.sourcePage
                if (current != null) {
                    // Unlike step back, this does nothing when there is no page. addExact throws
                    // ArithmeticException on Long overflow instead of wrapping to a negative
                    // offset.
                    loadingIndicator.presenter.seekTo(Math.addExact(current.offset, 50L))
                }
            }

            else -> {
                loadingIndicator.actionPending = false
            }
        }
    }
}
