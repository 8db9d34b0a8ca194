/*
 * Drives the VPN offer screens. The instance methods keep a service-information screen's views in
 * step with the updater's policy flow while the activity is at least started. The companion's
 * showTrialPicker loads a pending invitation and the location list. It then shows an offer dialog
 * when there are no locations. Otherwise it builds a picker dialog grouped by region and country,
 * with focus on the first location button.
 */
package app.ui

import android.app.Application
import android.content.SharedPreferences
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.iptv.ScreenActions
import app.coroutine.ManagementClient
import app.importstate.SourceHelper
import app.iptv.SelectionListener
import app.listeners.ClickHandler
import androidx.activity.result.ActivityResultLauncher
import android.content.Intent
import app.sync.ActivityTaskCoroutine
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.ServiceInformationActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.text.Collator
import java.util.Locale
import java.util.TreeMap

class VpnTrialOfferFlow(
    private val application: GrnApplication,
    private val statusView: TextView,
    private val deviceView: TextView,
    private val activity: ServiceInformationActivity,
    private val pendingView: TextView,
    private val labelView: TextView,
    private val button: Button
) {
    suspend fun showCloudOffer() {
        val status = application.updater.policyHolder
        val row = ServiceInfoUpdater(statusView, deviceView, activity, pendingView, labelView, button)
        // collect suspends while the flow is active, passing each emitted value to a
        // ServiceInfoUpdater built from the screen's views.
        status.collect(row)
    }

    suspend fun showActivityOffer() {
        // repeatOnLifecycle cancels collection when the activity drops below STARTED and restarts
        // it on return, so views are not updated while stopped.
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            showCloudOffer()
        }
    }

    companion object {
    suspend fun showTrialPicker(
        activity: HomeActivity,
        application: Application,
        preferences: SharedPreferences,
        selection: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
        launcher: ActivityResultLauncher<Intent>,
    ) {
        val account: VpnShareInfo?
        val result: LocationResult
        // The two loads run in sequence; if either throws, the exception leaves this method after
        // the loading flag is reset.
        try {
            account = SourceHelper(23, activity, { VpnManager.createBackend(application) }).fetchPendingInvitation()
            result = withContext(Dispatchers.IO) { ActivityTaskCoroutine(application, 12).run() as LocationResult }
        } finally {
            // The picker may be requested again once loading is over, successful or not.
            VpnManager.loading.set(false)
        }
        // Loading can outlast the screen, so nothing is shown unless the activity is still alive
        // and resumed; the fetched data is then dropped.
        if (activity.isFinishing || activity.isDestroyed ||
            !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            return
        }
        val locations = result.locations
        // With no locations, the offer dialog is built from the cloud status, and a failed status
        // fetch falls back to an empty JSON object.
        if (locations.isEmpty()) {
            val cloud = VpnManager.createBackend(application)
            val status = withContext(Dispatchers.IO) { runCatching { cloud.fetchStatus() }.getOrNull() }
            showOfferDialog(activity, cloud, status ?: JSONObject())
            return
        }
        // The last chosen location id, or null if none was saved, goes to the plan dialogs.
        val savedServerId = preferences.getString("last_location", null)
        val chosen = ScreenActions(activity, application, selection, launcher, 16)
        // A chosen location closes the picker and goes on to the disclosure and the VPN start.
        val screenActions = SelectionListener { picker, location -> picker.dismiss(); chosen(location) }
        val layout = DialogViews.createContentLayout(activity)
        val scroll = DialogViews.wrapInScrollView(activity, layout)
        val manage = HomeMenuClickListener(activity, 4)
        val builder = DialogViews.createDialogBuilder(activity)
            .setTitle(R.string.vpn_trial_choose)
            .setView(scroll)
            .setNegativeButton(android.R.string.cancel, null)
        builder.setNeutralButton(R.string.vpn_trial_manage_subscription, manage)
        val dialog = builder.create()
        val locale = Locale.getDefault()
        val sorted = Collator.getInstance(locale)
        // Locations are grouped by country, then the country groups by region; TreeMap orders the
        // regions by their keys' natural order.
        val map = locations.groupBy { it.country }
        val regions = TreeMap(map.entries.groupBy { VpnManager.regionFor(it.key) })
        // LinkedHashMap keeps insertion order, so once the plans are shown its first value is the
        // earliest added button, which later gets focus.
        val channelMap = LinkedHashMap<String, Button>()
        // Shared between the picker, the cancel button and the key listener.
        val dismissed = kotlin.jvm.internal.Ref.ObjectRef<(() -> Unit)?>()
        // showPlansFor(null) fills the layout before the dialog is shown.
        TrialPlanDialogs(
            activity, locations, savedServerId, channelMap, layout, account, locale, dialog,
            screenActions, dismissed, scroll, regions, sorted
        ).showPlansFor(null)
        // getButton(-2) returns the negative button only after show() has run, so the listener
        // swap must come afterwards. Setting a click listener on the button replaces the dialog's
        // own dismiss handling.
        dialog.show()
        val handler = dialog.getButton(-2)
        handler.setOnClickListener(ClickHandler(13, dismissed, dialog))
        val keyListener = BackKeyListener(dismissed)
        dialog.setOnKeyListener(keyListener)
        // Focus goes to the first location button, if there is one, so key navigation starts in
        // the list.
        val firstButton = channelMap.values.firstOrNull()
        firstButton?.requestFocus()
    }

    /**
     * Builds the fallback dialog with a cancel button and a manage button handled by
     * HomeMenuClickListener, then applies DialogViews styling.
     */
    private fun showOfferDialog(activity: HomeActivity, cloud: ManagementClient, status: JSONObject) {
        val manage = HomeMenuClickListener(activity, 1)
        val dialog = DialogViews.createDialogBuilder(activity)
            .setTitle(R.string.direct_vpn_title)
            .setMessage(R.string.direct_vpn_offer)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.direct_web_manage, manage)
            .create()
        DialogViews.styleDialog(dialog, true)
    }
    }
}
