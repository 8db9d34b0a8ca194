/*
 * Holds everything one VPN dialog needs and switches that dialog between three screens. Each
 * screen is shown by a call to VpnManager.updateDialog that shares the same dialog, content root,
 * scroll view, button map and loading info. The calls differ only in the title, the configure step
 * that fills the content, and the back action. Every configure and back object receives this
 * instance, so they all work with the same dialog state.
 */
package app.ui

import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.ScrollView
import app.iptv.SelectionListener
import app.listeners.DispatchingAction
import android.widget.Button
import app.ui.GroupListRenderer
import com.valvitix.direct.R
import dev.valvitix.prototype.HomeActivity
import java.text.Collator
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TreeMap
import kotlin.jvm.internal.Ref

class TrialPlanDialogs internal constructor(
    val activity: HomeActivity,
    internal val state: List<Location>,
    val command: String?,
    val requestMap: LinkedHashMap<String, Button>,
    val title: LinearLayout,
    val showLoadingDialog: VpnShareInfo?,
    val snapshotFlow: Locale,
    val dialog: AlertDialog,
    internal val flow: SelectionListener,
    val callbacks: Ref.ObjectRef<(() -> Unit)?>,
    val scrollView: ScrollView,
    internal val callback: TreeMap<ConnectionEvent, List<Map.Entry<String, List<Location>>>>,
    val effect: Collator
) {
    /**
     * The title comes from the event's titleRes. The content is built by GroupListRenderer from
     * the grouped locations in callback for that event. Back goes through ConnectionStateAction
     * with code 0.
     */
    fun showEventDialog(event: ConnectionEvent, dialogTitle: String) {
        VpnManager.updateDialog(
            dialog = callbacks,
            currentDialog = dialog,
            contentRoot = title,
            connectionIconViews = requestMap,
            vpnScroll = scrollView,
            activity = activity,
            showLoadingDialog = showLoadingDialog,
            title = activity.getString(event.titleRes),
            configure = GroupListRenderer(callback, event, effect, snapshotFlow, activity, this@TrialPlanDialogs, requestMap, title),
            onBack = ConnectionStateAction(this@TrialPlanDialogs, event, 0),
            onRefresh = dialogTitle
        )
    }

    fun showTrialPlans(dialogTitle: String?) {
        VpnManager.updateDialog(
            dialog = callbacks,
            currentDialog = dialog,
            contentRoot = title,
            connectionIconViews = requestMap,
            vpnScroll = scrollView,
            activity = activity,
            showLoadingDialog = showLoadingDialog,
            title = activity.getString(R.string.vpn_trial_all_locations),
            configure = { DispatchingAction(callback, activity, this@TrialPlanDialogs, requestMap, title, 10)() },
            onBack = { DelegateAction(this@TrialPlanDialogs, 1)() },
            onRefresh = dialogTitle
        )
    }

    fun showPlansFor(dialogTitle: String?) {
        VpnManager.updateDialog(
            dialog = callbacks,
            currentDialog = dialog,
            contentRoot = title,
            connectionIconViews = requestMap,
            vpnScroll = scrollView,
            activity = activity,
            showLoadingDialog = showLoadingDialog,
            title = activity.getString(R.string.vpn_trial_choose),
            configure = TrialOptionsBuilder(state, activity, command, requestMap, title, showLoadingDialog, snapshotFlow, dialog, flow, this@TrialPlanDialogs),
            onBack = null,
            onRefresh = dialogTitle
        )
    }
}
