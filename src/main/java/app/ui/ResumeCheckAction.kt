/*
 * Guards a deferred resume prompt on MainActivity against stale state. Both kinds require the same
 * prompt session, a live resumed activity, and an initialized catalog that is neither loading nor
 * mutating, and they compare the catalog's sourceId and generation with the snapshot taken when
 * the check was created. Kind 0 runs a callback or hides the prompt; kind 1 checks a shown dialog
 * and dismisses it once it no longer applies.
 */
package app.ui

import android.app.AlertDialog
import androidx.lifecycle.Lifecycle
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.MainActivity
import functions.Callback

class ResumeCheckAction private constructor(
    val kind: Int,
    val activity: MainActivity,
    val sessionId: Long,
    val snapshot: CatalogUiState,
    val action: Any?,
) : Callback {

    /**
     * Kind 0; the callback runs only when every check passes and the snapshot still matches.
     */
    constructor(activity: MainActivity, sessionId: Long, snapshot: CatalogUiState, callback: Callback) :
        this(0, activity, sessionId, snapshot, callback)

    constructor(activity: MainActivity, dialog: AlertDialog, sessionId: Long, snapshot: CatalogUiState) :
        this(1, activity, sessionId, snapshot, dialog)

    /**
     * Kind 0 runs the callback while the activity and catalog state still match the snapshot.
     * Kind 1 returns whether the dialog may stay open, dismissing it otherwise.
     */
    override fun invoke(): Any? {
        val resumed = Lifecycle.State.RESUMED
        return if (kind == 0) {
            val callback = action as Callback
            val catalogState = activity.viewModel.uiStateFlow.value
            if (
                sessionId == activity.promptSessionId &&
                !activity.isFinishing &&
                !activity.isDestroyed &&
                activity.lifecycle.currentState >= resumed &&
                catalogState.initialized &&
                !catalogState.loading &&
                !catalogState.mutationBusy
            ) {
                val grnApp = activity.application as GrnApplication
                // While an import is busy, nothing happens, and the prompt is not hidden either.
                if (!grnApp.settings.isBusy()) {
                    // A changed source or generation means the snapshot is stale, so the prompt is
                    // hidden instead of acting.
                    if (catalogState.sourceId == snapshot.sourceId && catalogState.generation == snapshot.generation) {
                        callback.invoke()
                    } else {
                        activity.viewModel.setPromptVisible(false)
                    }
                }
            }
            Unit
        } else {
            val dialog = action as AlertDialog
            val catalogState = activity.viewModel.uiStateFlow.value
            // Unlike kind 0, a stale source or generation closes the dialog like any other failed
            // check.
            val keepOpen = if (
                activity.promptDialog === dialog &&
                dialog.isShowing &&
                sessionId == activity.promptSessionId &&
                !activity.isFinishing &&
                !activity.isDestroyed &&
                activity.lifecycle.currentState >= resumed &&
                catalogState.initialized &&
                !catalogState.loading &&
                !catalogState.mutationBusy &&
                catalogState.sourceId == snapshot.sourceId &&
                catalogState.generation == snapshot.generation
            ) {
                val grnApp = (activity.application as GrnApplication)
                // Even with everything matching, a busy import closes the dialog.
                !grnApp.settings.isBusy()
            } else {
                false
            }

            if (!keepOpen) {
                dialog.dismiss()
                // The prompt flag is cleared only while the activity is still live and resumed.
                if (!activity.isFinishing && !activity.isDestroyed && activity.lifecycle.currentState >= resumed) {
                    activity.viewModel.setPromptVisible(false)
                }
            }
            // True keeps the dialog open; false means it was just dismissed.
            keepOpen
        }
    }
}
