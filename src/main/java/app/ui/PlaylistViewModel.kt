/*
 * Holds the playlist form's text fields and a flow of UI state. Callers set source and then call
 * applySourceConfig to fill the Xtream or M3U fields from that source's saved config.
 */
package app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.backup.PlaylistEntry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlaylistViewModel(application: Application) : AndroidViewModel(application) {
    var source: PlaylistEntry? = null
    var loading: Boolean = false
    var ready: Boolean = false
    var message: String? = null
    var playlistType: String = "m3u"
    var filter: String = ""
    var m3uUrl: String = ""
    var xtreamAddress: String = ""
    var xtreamUsername: String = ""
    var xtreamPassword: String = ""
    val mutableUiState = MutableStateFlow(PlaylistUiState())
    val uiState: StateFlow<PlaylistUiState> = mutableUiState.asStateFlow()

    /**
     * The address, login, password, URL and filter text are blanked when the view model is
     * cleared. Source, flags and UI state are left as they are.
     */
    override fun onCleared() {
        filter = ""
        m3uUrl = ""
        xtreamAddress = ""
        xtreamUsername = ""
        xtreamPassword = ""
    }

    /**
     * A null source or null config changes nothing. An Xtream config fills the three Xtream fields
     * and leaves m3uUrl untouched.
     */
    fun applySourceConfig() {
        val config = source?.config ?: return
        if (config.type == "xtream") {
            xtreamAddress = config.address
            xtreamUsername = config.username
            xtreamPassword = config.password
            return
        }
        // Any type other than "xtream" is treated as an M3U address. playlistType itself is never
        // changed here.
        m3uUrl = config.address
    }
}
