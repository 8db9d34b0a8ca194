/*
 * Feeds the activity presenter's state into a BackupStateCollector that holds all the backup
 * screen views. A binder of a kind other than SCOPED never collects by itself: inside
 * repeatOnLifecycle it builds a SCOPED copy with the same views, so each STARTED period gets its
 * own collector, cancelled when the activity drops below STARTED.
 */
package app.ui

import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import dev.valvitix.prototype.BackupActivity

internal class BackupViewBinder(
    private val activity: BackupActivity,
    private val summaryView: TextView,
    private val backupButton: Button,
    private val restoreButton: Button,
    private val callbacks: LoadingSpinnerView,
    private val deleteButton: Button,
    private val cancelButton: Button,
    private val titleView: TextView,
    private val kind: Int,
) {

    // SCOPED collects right away; any other kind restarts collection each time the activity is STARTED.
    suspend fun bind() {
        when (kind) {
            SCOPED -> collectState()
            else -> activity.repeatOnLifecycle(
                Lifecycle.State.STARTED,
            ) { BackupViewBinder(activity, summaryView, backupButton, restoreButton, callbacks, deleteButton, cancelButton, titleView, SCOPED).collectState() }
        }
    }

    private suspend fun collectState() {
        // collect suspends the calling coroutine, so bind with SCOPED does not return until
        // collection ends or is cancelled.
        activity.presenter.state.collect(
            BackupStateCollector(summaryView, backupButton, restoreButton, callbacks, deleteButton, cancelButton, titleView, activity),
        )
    }

    private companion object {
        const val SCOPED = 0
    }
}
