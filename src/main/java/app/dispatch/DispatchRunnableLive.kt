/*
 * The parts of DispatchRunnable.kt that the app uses (kinds 27, 28 and the MainActivity focus
 * branch). Kind 0 (a media3 download/route manager applying clone updates) and kind 26 (media3's
 * AudioManager holder) are library internals that R8 merged in and that nothing posts;
 * DispatchRunnable.kt stays beside this file as it came, out of the build.
 */
package app.dispatch

import android.content.DialogInterface
import android.view.View
import app.ui.DialogViews
import app.playback.ExoPlayerForwarder
import app.ui.CatalogUiState
import app.ui.PendingPlayback
import app.util2.ObjectHolder
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.MainActivity

/**
 * Runnable whose [kind] selects the deferred call made on [target] with [payload].
 */
class DispatchRunnable(
        val kind: Int,
        val target: Any,
        val payload: Any
) : Runnable {
    /**
     * The kind must match the runtime types of target and payload; a mismatch throws
     * ClassCastException on the cast.
     */
    override fun run() {
        when (kind) {
            27 -> {
                val activity = target as HomeActivity
                val views = payload as ExoPlayerForwarder
                val dialog = activity.quickStartDialog
                // A stale runnable does nothing if the dialog is gone, shows other views, or focus
                // was already handled.
                if (dialog != null && activity.adsPanel === views && activity.adsPanelActive) {
                    val currentFocus = dialog.currentFocus
                    val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    // Move focus to the accept button unless the user already focused something else.
                    if (currentFocus == null || currentFocus === button) {
                        if ((views.holder as View).isShown) {
                            val accept = views.helper as View
                            if (DialogViews.isTelevision(activity)) {
                                accept.isFocusableInTouchMode = true
                            }
                            accept.requestFocus()
                        }
                    }
                    // Cleared even when focus was not moved, so the focus step runs at most once
                    // per pending request.
                    activity.adsPanelActive = false
                }
            }
            28 -> {
                val holder = target as ObjectHolder
                val pending = payload as PendingPlayback
                // Releases the parked player only if it is still the one this runnable was posted
                // for.
                if (holder.secondary === pending) {
                    holder.releasePending()
                }
            }
            else -> {
                // Every kind not matched above, including negative ones, lands here.
                val activity = target as MainActivity
                val state = payload as CatalogUiState
                if (!activity.suppressFocus && activity.hasWindowFocus() &&
                        MainActivity.isSameCatalog(state, activity.viewModel.uiStateFlow.value)) {
                    // Leave focus alone when it is already somewhere outside the list.
                    if (activity.currentFocus != null && !activity.list.hasFocus()) {
                        return
                    }
                    val position = activity.channelAdapter.indexOfChannel(activity.selectedItem)
                    // A negative position (item not found) falls back to the first row. With no
                    // holder for that row, focus stays unchanged.
                    val holder = activity.list.findViewHolderForAdapterPosition(if (position < 0) 0 else position)
                    holder?.itemView?.requestFocus()
                }
            }
        }
    }
}
