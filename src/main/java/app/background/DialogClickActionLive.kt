package app.background

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.i0_2
import androidx.lifecycle.viewModelScope
import app.backup.LiveOrderPage
import app.backup.ContentType
import app.home.SourceConfig
import app.ui.BusyState
import app.ui.DialogViews
import app.ui.DiagnosticItemClickListener
import com.valvitix.direct.R
import dev.valvitix.prototype.ChannelOrderActivity
import dev.valvitix.prototype.DiagnosticActivity
import dev.valvitix.prototype.HistorySettingsActivity
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.MainActivity
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * kind selects the handler. target and extra are cast to what that handler expects, and a mismatch
 * throws ClassCastException.
 */
// The live part of DialogClickAction.kt: kind 5 answers another version's settings acceptance
// (LibraryViewModel.setAccepted, which no file holds) and nothing constructs it;
// DialogClickAction.kt stays as it came, out of the build.
class DialogClickAction(
    private val kind: Int,
    private val target: Any,
    private val extra: Any?
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {

            0 -> {

                val ref = target as Ref.ObjectRef<*>

                val cb = extra as Function0<*>

                // The token is cleared before the callback runs, so the callback already sees the
                // work as cancelled.
                val token = ref.element as AtomicBoolean?

                token?.set(false)

                cb.invoke()

                return

            }

            1 -> {
                val activity = target as ChannelOrderActivity
                 activity.viewModel.applyOrder(extra as LiveOrderPage, null, "reset")

            }
            2 -> {

                val activity =
                    target as ChannelOrderActivity

                val items =
                    extra as ArrayList<*>

                // The list dialog is dismissed first. which indexes items, so items must be in the
                // order shown.
                dialog?.dismiss()

                activity.viewModel.selectGroup(
                    0L,
                    items[which] as String?
                )
                return
            }

            3 -> {
                val activity = target as DiagnosticActivity
                val list = extra as List<SourceConfig>

                // A second dialog confirms the chosen source. Its listener gets the same list and
                // index.
                val builder = DialogViews.createDialogBuilder(activity).setTitle(R.string.diagnostic_send_title)
                    .setMessage(activity.buildSendMessage(activity.sourceSettings, list.get(which)))
                    .setPositiveButton(R.string.continue_action, DiagnosticItemClickListener(activity, list, which))
                    .setNegativeButton(R.string.cancel, null as DialogInterface.OnClickListener?)
                activity.showDialog(builder)
                return
            }
            4 -> {

                val activity =
                    target as HistorySettingsActivity

                // Null clears every kind of history.
                val type =
                    extra as ContentType?

                // Clicks from a stale dialog, or while the activity is not active and resumed, are
                // ignored.
                if (activity.dialog === dialog && activity.isActiveAndResumed() ) {
                    val viewModel = activity.viewModel.value

                    val state = viewModel.state.value
                    // A clear is already running, so a second one is not started.
                    if (state.busy) {
                        return
                    }

                    // The busy state is set before launching, so repeated clicks return early at
                    // the check above.
                    viewModel.state.value = BusyState(
                        R.string.history_clear_running,
                        true
                    )
                    viewModel.viewModelScope.launch(block = i0_2(viewModel, type, null, 16))
                    return
                }
                return
            }
            6 -> {
                val activity =
                    target as MainActivity

                val visible =
                    extra as String

                // Only item index 1 passes remove as true; every other choice passes false.
                val remove =
                    which == 1

                activity.openPinDialog(
                    visible,
                    remove
                )

                return
            }

            else -> {

                (target as SharedPreferences)
                    .edit()
                    .putInt("vpn_disclosure_version", 1)
                    .apply()

                (extra as Function0<*>).invoke()

                // The version is saved with apply, which is asynchronous, before the callback
                // runs.
                return
            }
        }
    }
}
