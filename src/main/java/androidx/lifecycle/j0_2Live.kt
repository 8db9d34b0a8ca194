/*
 * The parts of j0_2.kt that the app uses: cases 2 and 3, which project code constructs. R8 merged them
 * with suspend lambdas of other app versions and of the lifecycle library that nothing selects;
 * j0_2.kt stays beside this file as it came, out of the build.
 */
/*
 * Runs one of several suspend bodies, picked by an integer case, against four untyped argument
 * slots that each case casts to the types it needs. Blocking work goes to Dispatchers.IO, or
 * Dispatchers.Default for QR encoding. Results are written back to view-model state or activity
 * views in the caller's context. Most cases rethrow CancellationException so the owning scope can
 * stop, and turn other exceptions into a status message. Which slot holds which value differs per
 * case, so the caller must fill the slots in the layout the chosen case reads.
 */
package androidx.lifecycle

import com.valvitix.direct.R

import dev.valvitix.prototype.GrnApplication

import java.util.concurrent.CancellationException

import org.json.JSONObject

import app.home.SourceConfig
import app.ui.PlaylistViewModel
import app.ui.LibraryViewModel
import app.ui.SourceCommands
import app.ui.SourceSaveTask
import app.ui.SaveState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine bodies for several screens; [caseId] selects which one runs.
 */
class j0_2(private val caseId: Int, private var firstArg: Any?, private val secondArg: Any?, private var thirdArg: Any?, private var fourthArg: Any?) : suspend (CoroutineScope) -> Any? {
    /**
     * Returns Unit for every case.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (caseId) {
            2 -> {
        val controller = secondArg as PlaylistViewModel
        val app = controller.getApplication<GrnApplication>()
        val source = fourthArg as SourceConfig
        // The try expression yields the submit or update result as the status; the error branches
        // yield "limit", "busy", "changed" or "failed" instead.
        val status = try {
            var name = thirdArg as String
            // A blank name is replaced by a generated one
            if (name.isBlank()) {
                name = withContext(Dispatchers.IO) { controller.nextSourceName() }
            }
            val existing = controller.source
            // With nothing being edited the source is submitted as a new "add" operation;
            // otherwise the existing entry is updated in place.
            if (existing == null) {
                val body = JSONObject().put("op", "add").put("name", name).put("source", JSONObject(source.toJson()))
                withContext(Dispatchers.IO, SourceSaveTask(SourceCommands(app), body, null, "add", 1))
            } else {
                withContext(Dispatchers.IO) { controller.update(existing, source, name) }
            }
        } catch (e: CancellationException) {
            // CancellationException is a subclass of IllegalStateException, so this catch must
            // come first or a cancellation would be reported as "changed".
            throw e
        } catch (e: IllegalStateException) {
            // The repository's refusals of a list past the edition's limit and of a save while
            // another list operation is pending; any other failed check means a change elsewhere.
            when (e.message) { "Saved list limit reached" -> "limit"; "Another source operation is pending" -> "busy"; else -> "changed" }
        } catch (e: Exception) {
            "failed"
        }
        // The event is published on both success and handled failure, so the editor always gets a
        // result.
        controller.uiState.value = SaveState(code = status)
    }
    3 -> runImport()
    else -> throw IllegalStateException("unknown kind")
    }
        return Unit
    }
    /**
     * Case 3 clears the shown list (ListDialogClickListener 0) and resets the browsing state (offset,
     * saved states, query, kind, filter, category) so nothing from the cleared catalogue remains.
     */
    private suspend fun runImport() {
        val importId = secondArg as String
        val controller = firstArg as LibraryViewModel
        val state = controller.uiState
        val operations = controller.sessionManager
        try {
            val importResponse = withContext(Dispatchers.IO) {
                controller.contentStore.clearList(thirdArg as String, fourthArg as String)
            }
            controller.selectedItemId = importResponse?.first
            controller.sourceConfig = importResponse?.second
            controller.accountId = importResponse?.third
            controller.savedScrollOffset = 0L
            controller.savedStates.clear()
            controller.resetBrowsing()
            val hasSource = controller.sourceConfig != null
            // A null generation shows the plain ready message instead of import_done.
            val message = if (controller.selectedItemId == null) R.string.ready else R.string.import_done
            state.value = state.value.copy(message = message, canUpdate = hasSource)
        } catch (expected: Exception) {
            // Cancellation is rethrown, but the finally block still runs and clears the running
            // flags.
            if (expected is CancellationException) throw expected
            state.value = state.value.copy(message = R.string.clear_failed)
        } finally {
            // Runs on success, failure and cancellation alike: it marks the import finished by its
            // id and recomputes isBusy from the remaining operations.
            controller.refreshing = false
            operations.release(importId)
            state.value = state.value.copy(loading = false, mutationBusy = operations.isBusy())
            controller.loadPage(0L)
        }
    }
}
