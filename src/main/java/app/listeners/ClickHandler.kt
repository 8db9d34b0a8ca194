/*
 * Routes a view click to one handler chosen by kind, casting target and payload to the types that
 * kind expects. Several branches re-check current state at click time rather than trusting the
 * state at setup. Restore selection needs a ready, idle screen. A gated button is clicked only
 * while visible and enabled. A player action runs only while the activity is started. The last
 * branch reads its action from a mutable reference at click time, so an action assigned after the
 * listener was built is used, and with no action the dialog is dismissed.
 */
package app.listeners

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import androidx.lifecycle.Lifecycle
import app.backup.ChannelRow
import app.backup.RestoreChoice
import app.home.CallbackDispatcher
import app.ui.BackupPhase
import app.ui.ButtonClickGate
import app.ui.CatalogAdapter
import app.ui.Category
import app.ui.ClickForwarder
import app.ui.HomeEntry
import app.ui.categories.CategoryListAdapter
import dev.valvitix.prototype.BackupActivity
import dev.valvitix.prototype.GuideActivity
import dev.valvitix.prototype.PlayerActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update
import yads.a1_2
import yads.a44
import yads.em0
import yads.fb
import yads.hm0
import yads.nw0
import yads.r25
import yads.s52
import yads.uv
import yads.w44
import yads.wl0
import yads.yl0

/**
 * Click listener whose [kind] selects the call made on [target] with [payload].
 */
class ClickHandler(
        val kind: Int,
        val target: Any,
        val payload: Any
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> a1_2.a(target as a1_2, payload as yl0, view)
            1 -> a44.a(target as a44, payload as CheckBox, view)
            2 -> fb.a(target as fb, payload as wl0, view)
            3 -> nw0.a(target as s52, payload as uv, view)
            4 -> r25.a(target as r25, payload as hm0, view)
            5 -> w44.a(target as w44, payload as em0, view)
            6 -> {
                val activity = target as BackupActivity
                val choice = payload as RestoreChoice
                val presenter = activity.presenter
                val id = choice.id
                val state = presenter.state
                val current = state.value
                // The click is ignored unless the screen is in the READY phase, nothing is busy
                // and restore is allowed.
                if (current.phase == BackupPhase.READY && !current.isBusy() && current.canRestore) {
                    val page = current.backups
                    if (page != null) {
                        // Select the backup only when exactly one entry has this id.
                        val match = page.items.singleOrNull { it.id == id } ?: return
                        // update applies the copy against the latest value, changing only the
                        // selected backup.
                        state.update { it.copy(selectedBackup = match) }
                    }
                }
            }
            7 -> {
                val activity = target as GuideActivity
                val button = payload as Button
                // The flag is flipped and the focus time reset before the button label and the
                // guide are refreshed, so both read the new mode.
                activity.showAllChannels = !activity.showAllChannels
                activity.lastFocusTime = 0L
                activity.updateToggle(button)
                activity.refreshGuide(false)
            }
            8 -> {
                val dispatcher = target as CallbackDispatcher
                val entry = payload as HomeEntry
                dispatcher.invoke(entry)
            }
            9 -> {
                val gate = target as ButtonClickGate
                val button = payload as Button
                // performClick runs the button's own listener, and only when all four conditions
                // hold.
                if (gate.active && gate.allowClick && button.visibility == View.VISIBLE && button.isEnabled) {
                    button.performClick()
                }
            }
            10 -> {
                val adapter = target as CategoryListAdapter
                // Only the category's key is passed on, and the cast throws if the click callback
                // is not a ClickForwarder.
                val category = payload as Category
                (adapter.onCategoryClick as ClickForwarder).invoke(category.key)
            }
            11 -> {
                val adapter = target as CatalogAdapter
                val row = payload as ChannelRow
                adapter.onChannelClick.invoke(row)
            }
            12 -> {
                val activity = target as PlayerActivity
                val action = payload as () -> Unit
                // STARTED also holds while RESUMED, so the action runs in either state.
                if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    action()
                }
            }
            else -> {
                val actionRef = target as Ref.ObjectRef<*>
                val dialog = payload as AlertDialog
                // The action is read when the click happens, not when the listener is created.
                val action = actionRef.element as (() -> Unit)?
                if (action != null) {
                    action()
                } else {
                    dialog.dismiss()
                }
            }
        }
    }
}
