package app.ui

import android.app.Dialog
import android.view.View
import android.widget.Button
import androidx.lifecycle.Lifecycle
import app.home.SourceChannel
import dev.valvitix.prototype.PlayerActivity

/**
 * Mode 0 opens a pending item in MainActivity. Any other mode dismisses a dialog and replays a
 * player button's click. The fields are cast according to the mode. The live part of
 * DeferredClickAction.kt: mode 0 opens another version's pending catalogue item (MainUiState,
 * MainActivity.canOpen/openItem, which no file holds) and nothing constructs it; the player's
 * option replay is built from here, and DeferredClickAction.kt stays as it came, out of the build.
 */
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
            else -> {
                val dialog = owner as Dialog
                val player = activity as PlayerActivity
                val channel = item as SourceChannel
                val button = state as Button
                dialog.dismiss()
                // Clicks only if the player still shows the same channel and channel id, is at
                // least started, and the button is enabled and visible.
                if (player.channel == channel && player.intent.getLongExtra("channel_id", -1L) == id && player.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && button.isEnabled && button.visibility == View.VISIBLE) button.performClick()
            }
        }
    }
}
