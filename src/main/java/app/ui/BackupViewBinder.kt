/*
 * Connects the backup screen's views to the presenter's state flow and hands each emitted state to
 * a BackupStateCollector that holds every view and the activity. bind suspends the calling
 * coroutine. SCOPED collects until the flow ends or the coroutine is cancelled, and other kinds
 * let repeatOnLifecycle cancel collection when the activity drops below STARTED.
 */
package app.ui

import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import dev.valvitix.prototype.BackupActivity

internal class BackupViewBinder(
    private val activity: BackupActivity,
    private val hintView: TextView,
    private val backupButton: Button,
    private val restoreButton: Button,
    private val spinnerView: LoadingSpinnerView,
    private val resetButton: Button,
    private val doneButton: Button,
    private val messageView: TextView,
    private val kind: Int,
) {

    // SCOPED collects right away; any other kind restarts collection each time the activity is STARTED.
    suspend fun bind() {
        when (kind) {
            SCOPED -> collectState()
            else -> activity.repeatOnLifecycle(
                Lifecycle.State.STARTED,
            ) { BackupViewBinder(activity, hintView, backupButton, restoreButton, spinnerView, resetButton, doneButton, messageView, SCOPED).collectState() }
        }
    }

    private suspend fun collectState() {
        activity.presenter.state.collect(
            BackupStateCollector(hintView, backupButton, restoreButton, spinnerView, resetButton, doneButton, messageView, activity),
        )
    }

    private companion object {
        /**
         * Only 0 selects direct collection, and every other kind value goes through the lifecycle
         * path.
         */
        const val SCOPED = 0
    }
}
