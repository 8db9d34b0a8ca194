/*
 * Fills the dialog container with trial location buttons in a fixed order. The order is: an
 * automatic choice, the last used location, a recommended section, an all-locations entry, and a
 * sharing entry when sharing is active. Buttons are added through VpnManager, together with the
 * shared trials map, the dialog and the selection listener. Keys such as "automatic", "last" and
 * "all", or a location key, label each button in the map.
 */
package app.ui

import android.app.AlertDialog
import android.widget.Button
import android.widget.LinearLayout
import app.iptv.SelectionListener
import com.valvitix.direct.R
import dev.valvitix.prototype.HomeActivity
import java.util.LinkedHashMap
import java.util.Locale

class TrialOptionsBuilder internal constructor(
    private val locations: List<Location>,
    private val activity: HomeActivity,
    private val lastId: String?,
    private val trials: LinkedHashMap<String, Button>,
    private val container: LinearLayout,
    private val sharing: VpnShareInfo?,
    private val loc: Locale,
    private val dialog: AlertDialog,
    private val action: SelectionListener,
    private val picker: TrialPlanDialogs
) :
    () -> Unit {
    override fun invoke() {
        // When two locations share a key, the later one wins.
        val byId = locations.associateBy { it.key }
        // Recommended locations are the VpnManager.trialLocations keys that exist here, in that
        // list's order. If none match, up to four locations in the EUROPE region are used instead.
        val recommended =
            VpnManager.trialLocations.mapNotNull { byId[it] }
                .ifEmpty { locations.filter { VpnManager.regionFor(it.country) == ConnectionEvent.EUROPE }.take(4) }

        // Prefer the device's country, then the first recommended location, then any location
        val local =
            locations.firstOrNull { it.country == loc.country }
                ?: recommended.firstOrNull()
                ?: locations.first()
        // The automatic button is labelled with, and bound to, the location chosen above.
        VpnManager.addLocationButton(
            dialog,
            action,
            activity,
            trials,
            container,
            "automatic",
            activity.getString(R.string.vpn_trial_automatic, local.name),
            local
        )
        // A "last" button is bound only when lastId resolves to a known location.
        lastId?.let { byId[it] }?.let {
            VpnManager.addLocationButton(
                dialog,
                action,
                activity,
                trials,
                container,
                "last",
                activity.getString(R.string.vpn_trial_last, it.name),
                it
            )
        } ?: run {
            // Otherwise a placeholder with an empty click handler is added.
            VpnManager.addButton(activity, trials, container, "last", activity.getString(R.string.vpn_trial_no_last)) {}
            // The placeholder is then disabled, so the row stays visible but cannot be chosen.
            trials.getValue("last").isEnabled =
                false
        }
        // The heading and its buttons appear only when at least one location is recommended. The
        // heading gets an 8 dp top padding.
        if (recommended.isNotEmpty()) {
            val heading = DialogViews.createTextView(activity, activity.getString(R.string.vpn_trial_recommended), 14.0f, DialogViews.hintColor)
            heading.setPadding(0, DialogViews.dpToPx(activity, 8), 0, 0)
            DialogViews.makeHeading(heading)
            DialogViews.addBottomSpaced(container, heading)
            // Each recommended button is keyed by its location key and labelled with the name plus
            // the country.
            recommended.forEach { location -> VpnManager.addLocationButton(dialog, action, activity, trials, container, location.key, VpnManager.withCountry(location.name, location.country), location) }
        }
        // This entry hands off to DelegateAction with the picker and 0, rather than choosing a
        // location directly.
        VpnManager.addButton(
            activity,
            trials,
            container,
            "all",
            activity.getString(R.string.vpn_trial_all_locations),
            onClick = { DelegateAction(picker, 0)() }
        )
        // Shown only when sharing is non-null and its shared flag is true.
        if (sharing?.shared == true) VpnManager.addButton(
            activity,
            trials,
            container,
            "sharing",
            activity.getString(R.string.vpn_share_title),
            onClick = { DialogAction(activity, dialog)() }
        )
    }
}
