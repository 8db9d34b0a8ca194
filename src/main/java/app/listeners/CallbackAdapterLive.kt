/*
 * The parts of CallbackAdapter.kt that the app uses. R8 merged them with copies of library and ad-SDK internals
 * that no project code reaches; CallbackAdapter.kt stays beside this file as it came, out of the build.
 */
package app.listeners

import androidx.activity.result.ActivityResult

import app.ui.ListAccessMode
import app.ui.ListFocus
import app.ui.PendingListFocus
import dev.valvitix.prototype.DirectUpdateActivity
import dev.valvitix.prototype.HomeActivity

/**
 * Implements many callback interfaces over one target. Each method casts the target to its own
 * expected type, so only methods matching the target may be called; others throw
 * ClassCastException. kind matters only in b(Any?). The Consumer half (accept: ImmutableList.Builder
 * add of CuesWithTiming) and the ad-SDK interfaces stay in CallbackAdapter.kt: nothing here uses them.
 */
class CallbackAdapter(val kind: Int, val target: Any?) {

    fun b(o: Any?) {
        when (kind) {
            // kind 25 expects a DirectUpdateActivity target. Every other kind assumes a
            // HomeActivity.
            25 -> {
                val updateActivity = target as DirectUpdateActivity
                DirectUpdateActivity.onPermissionResult(updateActivity, o as ActivityResult)
            }
            else -> {
                val activity = target as HomeActivity
                // With no list being edited the result is ignored. The id is cleared before
                // restoring focus, so one result is consumed only once.
                val mlContext = activity.editingListId ?: return
                activity.editingListId = null
                // The token is the interaction count at the moment this result arrives.
                activity.pendingFocus = PendingListFocus(
                    focus = ListFocus(
                        sourceId = mlContext,
                        mode = ListAccessMode.MANAGE,
                    ),
                    interactionCount = activity.interactionCount,
                )
                activity.restoreFocus()
            }
        }
    }
}
