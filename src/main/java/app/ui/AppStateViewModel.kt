/*
 * Exposes a mutable BusyState flow, starting at BusyState(0, false), from an application-scoped
 * ViewModel.
 */
package app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow

class AppStateViewModel(application: Application) : AndroidViewModel(application) {
    @JvmField val state = MutableStateFlow(BusyState(0, false))
}
