/*
 * Holds the shared state of a location-picker dialog and switches that dialog between three pages
 * through VpnManager.showPage. Every page call passes the same dialog, container, view map,
 * scroll view and adapter, plus a title, an action, the caller's text and a page-specific object
 * that fills the list. The full list is built from sortedLocations, a group page also uses the
 * collator and locale, and the choose page works from the raw locations and the settings. The
 * picker passes itself into each action and list object.
 */
package app.player.listeners

import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.ScrollView
import app.ui.VpnManager
import com.valvitix.direct.R
import core.AppSettings
import dev.valvitix.prototype.HomeActivity
import ui.ListInflater
import java.text.Collator
import java.util.Locale
import java.util.TreeMap

class LocationPicker(
        val activity: HomeActivity,
        val locations: List<*>,
        val header: String,
        val itemViews: LinkedHashMap<*, *>,
        val container: LinearLayout,
        val adapter: LocationListAdapter,
        val locale: Locale,
        val dialog: AlertDialog,
        val settings: AppSettings,
        val selection: kotlin.jvm.internal.Ref.ObjectRef<(() -> Unit)?>,
        val scrollView: ScrollView,
        val sortedLocations: TreeMap<*, *>,
        val collator: Collator) {
    fun showAllLocations(text: String) =
            VpnManager.showPage(selection, dialog, container, itemViews, scrollView,
                    activity, adapter,
                    activity.getString(R.string.vpn_trial_all_locations),
                    PickerAction(this, 1), text, ListInflater(
                sortedLocations, activity, this, itemViews, container, 10))
    fun showLocationGroup(group: LocationGroup, text: String) =
            VpnManager.showPage(selection, dialog,
                    container, itemViews, scrollView, activity,
                    adapter, activity.getString(group.labelRes),
                    LocationGroupAction(this, group, 0),
                    text, LocationGroupListener(sortedLocations, group, collator,
                locale, activity, this, itemViews, container))
    /**
     * The choose page is the only one shown with a null action, and its title comes from a fixed
     * string rather than a group label.
     */
    fun showChooseLocation(text: String) =
            VpnManager.showPage(selection, dialog,
                    container, itemViews, scrollView, activity,
                    adapter, activity.getString(R.string.vpn_trial_choose), null, text,
                    ChooseLocationAction(locations, activity,
                        header, itemViews, container,
                        adapter, locale, dialog, settings, this))
}
