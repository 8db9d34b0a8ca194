/*
 * Runnable that moves focus to one catalog row after a state change. It acts only if every check
 * still holds when it runs: the activity still waits for this exact state, the catalog is
 * unchanged and idle, the window has focus, the page matches and the parental gate allows the row.
 * It then clears the pending marker and focuses the matching row.
 */
package app.ui

import androidx.recyclerview.widget.RecyclerView
import app.background.ParentalLock
import app.backup.ChannelRow
import dev.valvitix.prototype.MainActivity

class FocusRestoreTask2(
    private val list: RecyclerView,
    private val activity: MainActivity,
    private val expected: CatalogUiState,
    private val target: CatalogUiState,
    private val resumeGate: ParentalLock,
    private val resumeTarget: ChannelRow,
    private val position: Int,
) : Runnable {

    override fun run() {
        // Only restore focus while the activity is still waiting for this exact state instance
        if (activity.pendingFocusState === expected) {
            val current = activity.viewModel.uiState.value as CatalogUiState
            // A page that is loading, has failed or is removing a row leaves the pending state
            // set, so a later task can still restore focus.
            if (MainActivity.isSameCatalog(expected, current) && !current.pageLoading && !current.pageFailure &&
                !current.removing && activity.hasWindowFocus()
            ) {
                if (activity.list.isShown && current.page == target.page) {
                    val row = resumeTarget
                    val group = row.group
                    val adult = row.adult
                    // When the row's group or adult flag is blocked, pendingFocusState stays set
                    // and no row is focused.
                    if (resumeGate.isAllowed(group, adult)) {
                        // The marker is cleared before the holder lookup, so this task never
                        // retries, even when no holder is found.
                        activity.pendingFocusState = null
                        val holder = activity.list.findViewHolderForAdapterPosition(position)

                        // The holder is null when the position is not laid out. The id check skips
                        // focusing when that position now holds a different row.
                        if (holder != null && holder.itemId == row.id) {
                            holder.itemView.requestFocusFromTouch()
                        }
                    }
                }
            }
        }
    }
}
