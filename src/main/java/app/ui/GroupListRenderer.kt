/*
 * Renders one group of the sorted map as buttons: it takes the entries stored under groupKey,
 * sorts them with a LocaleNameComparator built from the collator, locale and activity, and adds
 * one button per code through VpnManager. Each button's callback hands the group key, code,
 * display name and account list to a DispatchingAction bound to the handler.
 */
package app.ui

import android.widget.LinearLayout
import com.valvitix.direct.R
import dev.valvitix.prototype.HomeActivity
import java.text.Collator
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TreeMap
import android.widget.Button
import app.listeners.DispatchingAction
import app.ui.LocaleNameComparator as GroupComparator

/**
 * Implements () -> Unit so an instance can be called directly; getValue throws
 * NoSuchElementException when groupKey has no entry in groups.
 */
class GroupListRenderer internal constructor(
    internal val groups: TreeMap<ConnectionEvent, List<Map.Entry<String, List<Location>>>>,
    val groupKey: ConnectionEvent,
    val collator: Collator,
    val locale: Locale,
    val activity: HomeActivity,
    val handler: TrialPlanDialogs,
    val expandedGroups: LinkedHashMap<String, Button>,
    val container: LinearLayout
) : () -> Unit {
    /** Adds one button per group of [groupKey], in [GroupComparator] order. */
    override fun invoke() =
        groups.getValue(groupKey).sortedWith(GroupComparator(collator::compare, locale, activity)).forEach { (code, accounts) ->
            val displayName = VpnManager.countryName(code, locale).ifEmpty { activity.getString(R.string.vpn_trial_other) }
            val flag = VpnManager.flagEmoji(code)

            VpnManager.addButton(activity, expandedGroups, container, code, displayName, flag) {
                // A new DispatchingAction is built from the captured values and invoked each time
                // the callback runs.
                DispatchingAction(handler, groupKey, code, displayName, accounts, 9)()
            }
        }
}
