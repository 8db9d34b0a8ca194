package app.ui

import app.config.RemoteServicePolicy
import app.flow.StateCollector
import dev.valvitix.prototype.HomeActivity
import kotlinx.coroutines.flow.FlowCollector

/**
 * Home's observers started by [HomeStartupTask]; [kind] picks the state each value is bound to.
 * A value of the wrong type for the kind fails with ClassCastException.
 */
class HomeStateCollector(private val activity: HomeActivity, private val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            // The remote service policy: updateAnnouncement reads the current policy's
            // announcement digest itself, so the value only triggers it (H6 badge).
            0 -> {
                value as RemoteServicePolicy
                activity.updateAnnouncement()
            }
            // The cloud-sync state: the sync indicator (StateCollector kind 4), then the buttons,
            // whose enabled state depends on the state holder being busy or allowing the list.
            1 -> {
                value as LibraryState
                StateCollector(activity.syncIndicator, activity.application, 4).emit(value)
                activity.updateButtonStates()
            }
            // The import state: the selected list's refresh progress, then the buttons, which stay
            // disabled while an import runs (as HomeLoader does after a load).
            else -> {
                activity.showRefreshStatus(value as ImportState)
                activity.updateButtonStates()
            }
        }
    }
}
