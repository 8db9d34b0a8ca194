package app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.flow.StateFlows

class AppStateViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts as BusyState(0, false) until a new value is published.
     */
    val state = StateFlows.create(BusyState(0, false))
}
