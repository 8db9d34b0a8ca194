/*
 * Runs one of three diagnostic actions for a DiagnosticActivity, chosen by label, as suspend calls
 * for a coroutine. Label 0 trims the artwork cache, 1 runs DiagnosticTask2 with label 0 on the IO
 * dispatcher and then finishes the activity, and any other label runs DiagnosticTask2 with label 1
 * and reports the result. Finally blocks clear the busy flags and re-enable the buttons whatever
 * the outcome.
 */
package app.ui

import com.valvitix.direct.R
import dev.valvitix.prototype.DiagnosticActivity
import dev.valvitix.prototype.GrnApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class DiagnosticTask(
    private val activity: DiagnosticActivity,
    private val label: Int,
) {
    /** Runs the diagnostic action selected by [label]. */
    suspend fun run() {
        when (label) {
            0 -> runCache()
            1 -> runAndFinish()
            else -> runForget()
        }
    }

    private suspend fun runCache() {
        var completed = false
        try {
            val app = activity.getApplication() as GrnApplication
            completed = app.backend.trimCache()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        } finally {
            activity.cacheRunning = false
            val cacheAction = activity.cacheAction
            cacheAction.setEnabled(true)
            activity.updateCacheAction()
        }
        // This runs only after a normal return, so a cancelled trim re-enables the button but
        // leaves the status text unchanged.
        val cacheStatus = activity.exportStatusView
        cacheStatus.setText(if (completed) R.string.artwork_cache_done else R.string.artwork_cache_failed)
    }

    private suspend fun runAndFinish() {
        withContext(Dispatchers.IO) { DiagnosticTask2(activity, 0).run() }
        // finish is reached only if the task returns normally; an exception propagates and the
        // activity stays open.
        activity.finish()
    }

    private suspend fun runForget() {
        try {
            withContext(Dispatchers.IO) { DiagnosticTask2(activity, 1).run() }
            activity.status.setText(R.string.diagnostic_forgotten)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            activity.status.setText(R.string.diagnostic_forget_failed)
        } finally {
            activity.cleanupPending = false
            val forgetAction = activity.forgetAction
            forgetAction.setEnabled(true)
        }
    }
}
