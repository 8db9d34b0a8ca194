package app.ui

import android.view.View

import androidx.lifecycle.Lifecycle

import dev.valvitix.prototype.MainActivity

/**
 * Puts focus back after a focus loss.
 *
 * Nothing happens unless [expectedToken] and [wasRunning] still match the
 * activity, a restore is still pending, [anchor] is shown and the window is
 * focused and resumed. Once those hold, the pending flag is cleared.
 */
class FocusRestorer(
    private val expectedToken: Long,
    private val activity: MainActivity,
    private val wasRunning: Boolean,
    private val anchor: View,
    private val seriesKey: String,
    private val episodeKey: String,
    private val fallbackView: View,
) : Runnable, () -> Unit {
    override fun invoke() = run()

    /**
     * This runs after being posted, so each check below drops a restore that went stale in
     * between.
     */
    override fun run() {
        if (expectedToken != activity.focusReassignToken) return

        if (wasRunning != activity.landingShown) return

        if (!activity.pendingFocusRestore || !anchor.isShown || !activity.hasWindowFocus() || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            return
        }
        // If the selected series or episode changed since posting, the restore is dropped.
        if (!wasRunning && (activity.viewModel.uiState.value.kind != seriesKey || activity.viewModel.uiState.value.filter != episodeKey)) {
            activity.pendingFocusRestore = false
            return
        }

        // Natural focus already landed somewhere we're happy with — stand down.
        val naturalTarget = activity.currentFocus
        // The flag is cleared before the natural-focus check, so a restore that passes the gates
        // above runs at most once.
        activity.pendingFocusRestore = false
        // Focus on fallbackView does not count as settled.
        if (naturalTarget != null && naturalTarget !== fallbackView && naturalTarget.isShown && naturalTarget.isEnabled) {
            return
        }

        if (wasRunning) {
            activity.landing.focusSection(activity.landingFocus)
            return
        }

        // Empty states hand focus to their own buttons.
        if (activity.viewModel.uiState.value.pageFailure) {
            activity.retryPage.requestFocus()
            return
        }
        if (!activity.viewModel.uiState.value.canUpdate) {
            activity.addUrl.requestFocus()
            return
        }
        // An episode with no row button falls back to addUrl.
        val sameRow = activity.rowButtons[activity.viewModel.uiState.value.filter]
        (sameRow ?: activity.addUrl).requestFocus()
    }
}
