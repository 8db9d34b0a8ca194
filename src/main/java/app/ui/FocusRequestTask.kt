package app.ui

import app.background.ParentalLock
import dev.valvitix.prototype.MainActivity

/**
 * Moves focus to the catalog row at [position] once the list is shown, as long
 * as the request is still pending, the display is unchanged and the row is allowed.
 */
internal class FocusRequestTask(
    private val activity: MainActivity,
    private val token: Long,
    private val item: CatalogUiState,
    private val position: Int,
) : Runnable {
    override fun run() {
        // A different token means a newer focus request has replaced this one.
        if (activity.pendingFocusToken != token) return
        val currentDisplay = activity.viewModel.uiStateFlow.value
        if (!MainActivity.isSameDisplay(item, currentDisplay)) return
        if (!activity.hasWindowFocus() || !activity.list.isShown) return
        val row = item.page.rows[position]
        val lock = ParentalLock(activity)
        if (!lock.isAllowed(row.group, row.adult)) return
        // The playback group is checked only when one is set. A null group does not block focus.
        if (row.playbackGroup?.let { lock.isAllowed(it, row.playbackAdult) } == false) return
        val holder = activity.list.findViewHolderForAdapterPosition(position)
        // The token is cleared only when focus actually moves, so a failed attempt leaves the
        // request pending.
        if (holder?.itemView?.requestFocus() == true) {
            activity.pendingFocusToken = null
        }
    }
}
