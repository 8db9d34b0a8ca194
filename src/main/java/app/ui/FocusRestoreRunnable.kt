/*
 * Moves focus back to the list row at a given adapter position after a delay. It does so only if
 * nothing relevant has changed since the runnable was created.
 */
package app.ui

import android.view.View
import androidx.lifecycle.Lifecycle
import dev.valvitix.prototype.MainActivity
import app.ui.CatalogUiState as MainUiState

class FocusRestoreRunnable(
    private val activity: MainActivity,
    private val version: Long,
    private val state: MainUiState,
    private val root: View,
    private val pos: Int,
) : Runnable {
    override fun run() {
        val now = activity.viewModel.uiState.value
        // Gives up if any of these holds: a newer focus version, another screen, the activity is
        // not resumed, navigation is in progress, the list is hidden or unfocused, focus has left
        // root, a dialog is open, or the screen is loading.
        if (version != activity.focusVersion || !MainActivity.isSameScreen(state, now) || !activity.lifecycle.currentState.isAtLeast(
                Lifecycle.State.RESUMED
            ) || activity.navigating || !activity.list.isShown || activity.currentFocus != root || !activity.list.hasWindowFocus() || activity.dialogShowing || now.loading
        ) return
        // A row that is not currently laid out has no view holder, so the request is silently
        // skipped.
        activity.list.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus()
    }
}
