/*
 * Routes each flow value to one of two owners, chosen by a kind fixed at construction: kind 0
 * hands it to a view model, and any other kind applies it to an activity's buttons and status
 * view.
 */
package app.ui

import android.view.View
import dev.valvitix.prototype.HistorySettingsActivity
import kotlinx.coroutines.flow.FlowCollector

class HistoryStatusCollector(private val kind: Int, private val owner: Any) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            // A wrong owner or value type for the kind throws ClassCastException at these casts.
            0 -> (owner as LibraryViewModel).onSessionEvent(value as ImportState)
            else -> {
                val status = value as BusyState
                val activity = owner as HistorySettingsActivity
                // Buttons are disabled while busy and re-enabled when not.
                activity.sectionButtons.forEach { it.isEnabled = !status.busy }
                // A message of 0 means no message, so the status view is hidden and its text is
                // left unchanged.
                activity.historyStatus.visibility =
                    if (status.message == 0) View.GONE else View.VISIBLE
                if (status.message != 0) {
                    activity.historyStatus.setText(status.message)
                }
            }
        }
    }
}
