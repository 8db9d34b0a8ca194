/*
 * Checks, at the moment it runs, that opening search is still appropriate and then delegates to
 * MainActivity.openSearch with the captured button, flag and field; if any check fails the run is
 * dropped without retry.
 */
package app.ui

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.lifecycle.Lifecycle
import dev.valvitix.prototype.MainActivity
import kotlin.jvm.internal.Ref

internal class SearchFocusTask(
    private val activity: MainActivity,
    private val anchorView: View,
    private val button: ImageButton,
    private val pendingFocus: Ref.BooleanRef,
    private val searchField: EditText
) : Runnable {
    override fun run() {
        // Only open when the anchor still holds focus in a resumed, visible activity
        if (!activity.isFinishing && !activity.isDestroyed && activity.hasWindowFocus() && activity.currentFocus === anchorView && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && activity.activePopup == null) {
            // The activePopup check also keeps search from opening over an open popup.
            MainActivity.openSearch(activity, button, pendingFocus, searchField)
        }
    }
}
