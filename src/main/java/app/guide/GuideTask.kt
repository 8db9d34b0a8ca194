/*
 * Bundles four captured values with an integer kind and runs one guide action when invoked. Kinds
 * 0 and 1 run a setup action and then check a state value, throwing SelectionChangedException if
 * it has changed. Kind 2 shows a PIN dialog for every entry except the first, and only while the
 * activity is alive. Kind 4 handles a chosen programme: it plays it live, plays it from the
 * archive, or explains why it cannot play. Every other kind, including 3, disables the refresh
 * button and refreshes service information.
 */
package app.guide

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.base.LifecycleHost
import app.flow2.TaskRunner
import app.home.SourceChannel
import app.listpin.PinBackupTask
import app.ui.DialogViews
import app.iptv.PlaylistEntry
import app.util.CommonUtils
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.GuideActivity
import dev.valvitix.prototype.PlayerActivity
import dev.valvitix.prototype.ServiceInformationActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** Deferred callback; [kind] selects which action runs with the captured values. */
@Suppress("UNCHECKED_CAST")
class GuideTask(private val first: Any, private val second: Any, private val third: Any, private val fourth: Any, private val kind: Int) : () -> Unit {
    override fun invoke(): Unit = when (kind) {
        0, 1 -> {
            (first as () -> Unit).invoke()
            // The setup action runs first, so it has already taken effect even when
            // SelectionChangedException is thrown.
            if ((second as GuideSync).requireState(third as String) != fourth) throw SelectionChangedException()
            Unit
        }
        2 -> {
            val activity = first as LifecycleHost
            val entries = second as List<PlaylistEntry>
            // drop(1) skips the first entry, so [a, b, c] passes [b, c] and a one-item list passes
            // an empty list.
            if (CommonUtils.isActivityAlive(activity)) CommonUtils.showFirstPinDialog(activity, entries.drop(1), third as () -> Any?, fourth as PinBackupTask)
            Unit
        }
        4 -> {
            val activity = first as GuideActivity
            val channel = second as SourceChannel
            val programme = third as Programme
            val programmes = fourth as List<Programme>
            // A late callback for a channel the user has already left does nothing, because the
            // selected request must still equal this channel.
            if (activity.checkSelectionState() && activity.selectedRequest == channel) {
                if (!activity.isChannelAvailable(channel)) {
                    activity.showLockedState()
                } else if (activity.lifecycle.currentState >= Lifecycle.State.STARTED) {
                    val now = System.currentTimeMillis()
                    val currentLiveProgramme = CommonUtils.findMaxBy(programmes, now, { it.start }) { it.end }
                    // The check is by identity, so the programme must be the very instance chosen
                    // from the list, not merely an equal one.
                    val playedCurrent = programme === currentLiveProgramme
                    // The archive URL is only tested for null here. The player gets the
                    // programme's start and end instead of the URL.
                    val playedCompleted = GuideActivity.buildArchiveUrl(activity, channel, programme) != null
                    if (playedCurrent) {
                        // The channel id comes from the activity's own intent, or -1 if it is
                        // missing, not from the selected channel.
                        activity.startActivity(Intent(activity, PlayerActivity::class.java).putExtra("channel_id", activity.intent.getLongExtra("channel_id", -1L)))
                    } else if (playedCompleted) {
                        activity.startActivity(Intent(activity, PlayerActivity::class.java).putExtra("channel_id", activity.intent.getLongExtra("channel_id", -1L)).putExtra("archive_start", programme.start).putExtra("archive_end", programme.end))
                    } else {
                        // Any earlier dialog is dismissed, and the new one is stored in the same
                        // field so the next call can dismiss it.
                        activity.progressDialog?.dismiss()
                        // For example, with start at 10:00 and now at 09:00, the message is
                        // guide_not_started; with any start at or before now, it is
                        // catchup_unavailable.
                        val messageRes = if (programme.start > now) R.string.guide_not_started else R.string.catchup_unavailable
                        // Blank parts are removed, so an empty description leaves only the status
                        // message with no trailing gap.
                        val message = listOf(activity.getString(messageRes), programme.description)
                            .filter { it.isNotBlank() }
                            .joinToString("\n\n")
                        val dialog = DialogViews.createDialogBuilder(activity).setTitle(programme.title).setMessage(message)
                            .setPositiveButton(R.string.continue_action, null).create()
                        DialogViews.styleDialog(dialog, true)
                        activity.progressDialog = dialog
                    }
                }
            }
            Unit
        }
        else -> {
            val refresh = first as Ref.ObjectRef<Button>
            val activity = second as ServiceInformationActivity
            val view = third as TextView
            val application = fourth as GrnApplication
            // Disabling the button before launching stops repeated taps from starting parallel
            // refreshes.
            if (refresh.element.isEnabled) {
                refresh.element.isEnabled = false
                activity.lifecycleScope.launch {
                    // The lambda reads refresh.element when it is called, so the refresh works on
                    // whatever button the ref holds at that time.
                    TaskRunner().refreshService(view, application) { refresh.element }
                }
            }
            Unit
        }
    }
}
