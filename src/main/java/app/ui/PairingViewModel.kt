/*
 * submitCode returns at once while state.busy is set. Otherwise it marks the state busy before
 * launching work in viewModelScope, which is cancelled when the view model is cleared.
 */
package app.ui

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import android.app.Application
import app.backup.CategoryVisibilitySnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Holds the screen state and runs at most one submission at a time.
class PairingViewModel(application: Application) : AndroidViewModel(application) {
    val state = MutableStateFlow(ScreenState())

    fun submitCode(
        expected: CategoryVisibilitySnapshot,
        code: String?,
        flag: Boolean,
    ) {
        val current = state.value
        if (current.busy) return
        state.value = current.copy(busy = true)
        viewModelScope.launch {
            CategoryVisibilityLoader(expected, code, flag)
        }
    }
}
