package app.listeners

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import androidx.lifecycle.Lifecycle
import app.backup.ChannelRow
import app.backup.RestoreChoice
import app.home.CallbackDispatcher
import app.ui.BackupPhase
import app.ui.CatalogAdapter
import app.ui.Category
import app.ui.ClickForwarder
import app.ui.ThemeOption
import app.ui.categories.CategoryListAdapter
import dev.valvitix.prototype.BackupActivity
import dev.valvitix.prototype.GuideActivity
import dev.valvitix.prototype.PlayerActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

/**
 * Click listener whose [kind] selects the call made on [target] with [payload].
 */
// The live part of ClickHandler.kt: kind 9 forwards clicks through another version's
// ButtonClickGate, which no file holds and nothing constructs; ClickHandler.kt stays as it came, out
// of the build.
class ClickHandler(
        val kind: Int,
        val target: Any,
        val payload: Any
) : View.OnClickListener {
    /**
     * The kind must match the runtime types of target and payload, or the cast throws
     * ClassCastException.
     */
    override fun onClick(view: View) {
        when (kind) {
            6 -> {
                val activity = target as BackupActivity
                val choice = payload as RestoreChoice
                val presenter = activity.presenter
                val id = choice.localId
                val state = presenter.state
                val current = state.value
                // Restore selection is ignored unless the screen is ready, idle and allows
                // restoring.
                if (current.phase == BackupPhase.READY && !current.isBusy() && current.allowed) {
                    val page = current.sourcePage
                    if (page != null) {
                        // Select the backup only when exactly one entry has this id.
                        val match = page.rows.singleOrNull { it.localId == id } ?: return
                        state.update { it.copy(selectedSource = match) }
                    }
                }
            }
            7 -> {
                val activity = target as GuideActivity
                val button = payload as Button
                activity.upcomingOnly = !activity.upcomingOnly
                // Resets the page offset before the toggle and guide refresh run.
                activity.guideOffset = 0L
                with(activity) { button.updateHistoryButton() }
                activity.refreshGuide(false)
            }
            8 -> {
                val dispatcher = target as CallbackDispatcher
                val entry = payload as ThemeOption
                dispatcher.invoke(entry)
            }
            10 -> {
                val adapter = target as CategoryListAdapter
                val category = payload as Category
                (adapter.source as ClickForwarder).invoke(category.key)
            }
            11 -> {
                val adapter = target as CatalogAdapter
                val row = payload as ChannelRow
                adapter.onItemClick.invoke(row)
            }
            12 -> {
                val activity = target as PlayerActivity
                val action = payload as () -> Unit
                // Clicks that arrive before STARTED, or after leaving it, are dropped rather than
                // queued.
                if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    action()
                }
            }
            else -> {
                val actionRef = target as Ref.ObjectRef<*>
                val dialog = payload as AlertDialog
                // With no action set, the click just dismisses the dialog.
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
