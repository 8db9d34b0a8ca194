/*
 * Keeps one ScreenState in a flow whose busy flag turns away new loads or submissions while one is
 * running. loadCategories reads categories on the IO dispatcher and publishes the result as a new
 * ScreenState. readCategories builds a snapshot from the application's repository for the current
 * selection.
 */
package app.ui

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import android.app.Application
import app.backup.CategoryVisibilitySnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import app.background.PinPreferenceTask
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication

// Holds the screen state and runs at most one submission at a time.
class CategoryVisibilityViewModel(application: Application) : AndroidViewModel(application) {
    val state = MutableStateFlow(ScreenState())

    fun setCategoryHidden(
        expected: CategoryVisibilitySnapshot,
        category: String?,
        hide: Boolean,
    ) {
        val current = state.value
        // Setting busy before launching makes a second call, even an immediate one, return here.
        if (current.busy) return
        state.value = current.copy(busy = true)
        viewModelScope.launch {
            loadCategoryVisibility(category, expected, hide)
        }
    }

    // Hides (hide true) or shows one category of the snapshot's kind, or shows them all (null).
    suspend fun applyCategoryVisibility(target: String?, snapshot: CategoryVisibilitySnapshot, hide: Boolean): Boolean =
        PinPreferenceTask(target, this, snapshot, hide).work()

    /**
     * Only the kind is reused: source and generation come from the selection current now, not from
     * the old snapshot.
     */
    fun reloadCategoryVisibility(snapshot: CategoryVisibilitySnapshot): CategoryVisibilitySnapshot? =
        readCategories(snapshot.kind)

    // The selected list's categories of one kind ("live", "movie" or "series") with the hidden ones.
    fun readCategories(kind: String): CategoryVisibilitySnapshot? {
        val repository = getApplication<GrnApplication>().repository
        // A selection that cannot open is treated like no selection, so the result is null.
        val selection = repository.currentSelection()?.takeIf { it.canOpen } ?: return null
        return CategoryVisibilitySnapshot(
            selection.sourceId,
            selection.generation,
            repository.loadEntries(selection.sourceId),
            kind,
            repository.categoryNames(selection.generation, kind),
            repository.hiddenItems.idsFor(selection.sourceId, kind),
        )
    }

    fun loadCategories(kind: String) {
        if (state.value.busy) return
        state.value = state.value.copy(busy = true)
        viewModelScope.launch {
            state.value = try {
                ScreenState(snapshot = withContext(Dispatchers.IO) { readCategories(kind) })
            } catch (error: Exception) {
                // Rethrowing keeps viewModelScope cancellation from being shown as a read error.
                if (error is CancellationException) throw error
                // Copying the current state keeps any earlier snapshot on screen while the error
                // is shown.
                state.value.copy(busy = false, error = R.string.category_visibility_read_failed)
            }
        }
    }
}
