package app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.data.Stalker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    val state = MutableStateFlow(PageState())

    fun startSession(position: Long, source: String) {
        val current = state.value
        // A second call while a session or action is still starting returns here, so only one
        // launch runs at a time.
        if (current.busy) return
        state.value = current.copy(busy = true, message = 0)
        viewModelScope.launch { ActivityCoroutine.loadOrderList(this@PlayerViewModel, position, source) }
    }
    fun startAction(expected: Stalker.Page, focusId: Long?, action: String) {
        val current = state.value
        if (current.busy) return
        state.value = current.copy(busy = true, message = 0, focusId = focusId)
        viewModelScope.launch { PairingFlow(focusId, expected, action) }
    }
    fun seekBy(delta: Int) {
        val source = state.value.page ?: return
        // Each delta step is 100 position units, clamped at 0: position 50 with delta -1 gives
        // -50, which becomes 0. Does nothing when no page is loaded.
        startSession((source.page.offset + delta * 100L).coerceAtLeast(0L), source.category)
    }

}
