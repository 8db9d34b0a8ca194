package app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.sources.SavedSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import app.home.SourceConfig
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlaylistViewModel(application: Application) : AndroidViewModel(application) {
    var source: SavedSource? = null
    var locked: Boolean = false
    var initialized: Boolean = false
    var message: String? = null
    var playlistType: String = "m3u"
    var listName: String = ""
    var m3uUrl: String = ""
    var xtreamAddress: String = ""
    var xtreamUsername: String = ""
    var xtreamPassword: String = ""
    val uiState = MutableStateFlow(SaveState())
    val uiStateReader: StateFlow<SaveState> = uiState.asStateFlow()

    /**
     * When the view model is destroyed, entered text, including the password, is cleared. The
     * source and flags are left as they are.
     */
    override fun onCleared() {
        listName = ""
        m3uUrl = ""
        xtreamAddress = ""
        xtreamUsername = ""
        xtreamPassword = ""
    }

    fun applySourceConfig() {
        // Does nothing when there is no source or it has no config.
        val config = source?.source ?: return
        // An xtream config fills the three xtream fields. Any other type writes only m3uUrl.
        // Fields not written keep their earlier values.
        if (config.kind == "xtream") {
            xtreamAddress = config.address
            xtreamUsername = config.username
            xtreamPassword = config.password
            return
        }
        m3uUrl = config.address
    }

    // The "edit_source_id" the screen was opened with; null while adding a list.
    var editSourceId: String? = null

    /**
     * Reads the saved list being edited. An unreadable or missing row leaves source null and
     * reports "load_failed", so the form stays closed except for Cancel.
     */
    suspend fun loadSource(sourceId: String) {
        uiState.value = SaveState(loading = true)
        val repository = getApplication<GrnApplication>().repository
        // The stored list name becomes the name field's text.
        val (saved, name) = withContext(Dispatchers.IO) {
            runCatching { repository.getSavedSource(sourceId) to repository.listTitle(sourceId) }.getOrDefault(null to null)
        }
        source = saved
        if (name != null) listName = name
        uiState.value = SaveState(code = if (source == null) "load_failed" else null)
    }

    // A list saved without a name is numbered after the lists already saved, as Home labels them.
    fun nextSourceName(): String {
        val app = getApplication<GrnApplication>()
        return app.getString(R.string.home_saved_list_number, app.repository.countSources() + 1)
    }

    /**
     * Saves the edited list at the generation it was loaded with; a list changed or removed in
     * the meantime fails with IllegalStateException. The same connection under another name keeps
     * its catalogue; a changed one is saved to be loaded again.
     */
    fun update(existing: SavedSource, config: SourceConfig, name: String): String {
        val repository = getApplication<GrnApplication>().repository
        if (config == existing.source) repository.renameGeneration(existing.id, existing.generation, name)
        else repository.saveSource(config, existing.id, existing.generation, name, null)
        return "success"
    }
}
