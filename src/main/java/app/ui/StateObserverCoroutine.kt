/*
 * Connects MainActivity to two flows. Category changes in the UI state are handled while the
 * activity is at least STARTED, and each device code emission refreshes the device state.
 */
package app.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import dev.valvitix.prototype.MainActivity
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class StateObserverCoroutine(private val activity: MainActivity) {
    /**
     * repeatOnLifecycle starts collectStates each time the activity reaches STARTED and cancels it
     * when the activity drops below that state.
     */
    suspend fun observeStarted() {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            collectStates()
        }
    }

    suspend fun observeDeviceState() {
        activity.refreshDeviceState()
    }

    /**
     * distinctUntilChanged skips repeated categories. collectLatest cancels an unfinished
     * onCategoryChanged when a newer category arrives.
     */
    suspend fun collectStates() {
        activity.viewModel.uiState
            .map { it.category }
            .distinctUntilChanged()
            .collectLatest { activity.onCategoryChanged(it) }
    }

    /**
     * A new device code cancels an unfinished refresh before starting the next one.
     */
    suspend fun observeObservable() {
        activity.deviceCode.collectLatest {
            observeDeviceState()
        }
    }
}
