/*
 * Runs a delayed action in one of two modes, with untyped fields cast to each mode's types. Mode 0
 * opens a pending item in MainActivity, and any other mode dismisses a dialog and then may click a
 * player button. Both modes check again that the screen still matches before acting, so a stale
 * deferral does nothing.
 */
package app.ui

import android.app.Dialog
import android.view.View
import android.widget.Button
import androidx.lifecycle.Lifecycle
import catalog.CatalogItem
import content.LoadRequest
import dev.valvitix.prototype.MainActivity
import dev.valvitix.prototype.PlayerActivity

class DeferredClickAction(
    private val owner: Any?,
    private val activity: Any?,
    private val item: Any?,
    private val id: Long,
    private val state: Any?,
    private val mode: Int
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                val mainActivity = owner as MainActivity
                val request = activity as LoadRequest
                val key = item as String
                val uiState = state as MainUiState
                // pendingOpen is cleared before the checks, so this deferral is dropped even when
                // it ends up not opening anything.
                mainActivity.pendingOpen = null
                // The item opens only if canOpen accepts this id, key and state and the load
                // request was not cancelled in the meantime.
                if (MainActivity.canOpen(id, mainActivity, key, uiState) && !request.isCancelled()) MainActivity.openItem(
                    mainActivity,
                    key
                )
            }

            else -> {
                val dialog = owner as Dialog
                val player = activity as PlayerActivity
                val channel = item as CatalogItem
                val button = state as Button
                // The dialog is dismissed every time, even when the click below is skipped.
                dialog.dismiss()
                // Clicks only if it is the same channel, the intent's channel_id equals id (-1
                // when missing), the activity is at least STARTED and the button is enabled and
                // visible.
                if (player.channel == channel && player.intent.getLongExtra("channel_id", -1L) == id && player.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && button.isEnabled && button.visibility == View.VISIBLE) button.performClick()
            }
        }
    }
}
