/*
 * Maps a settings row index to what that row does. Most indexes open an activity. 6 and 7 open
 * single-choice pickers for appearance and accent, and 16 and the final branch open confirmation
 * dialogs. Those two dialogs only open when nothing else is running or showing.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import app.background.DismissHandler
import com.valvitix.direct.R
import dev.valvitix.prototype.AddListActivity
import dev.valvitix.prototype.AdvertisingPrivacyActivity
import dev.valvitix.prototype.BackupActivity
import dev.valvitix.prototype.CategoryVisibilityActivity
import dev.valvitix.prototype.ChannelOrderActivity
import dev.valvitix.prototype.CloudManagementActivity
import dev.valvitix.prototype.DirectUpdateActivity
import dev.valvitix.prototype.EditionActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HelpActivity
import dev.valvitix.prototype.HistorySettingsActivity
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.ParentalActivity
import dev.valvitix.prototype.PlaybackSettingsActivity
import dev.valvitix.prototype.ServiceInformationActivity
import dev.valvitix.prototype.SettingsActivity
import kotlin.jvm.internal.Ref

/**
 * index is fixed at construction, so each instance acts for one settings row each time it is
 * invoked.
 */
internal class SettingsNavigationAction(
    private val index: Int,
    private val activity: SettingsActivity,
) : () -> Unit {
    override fun invoke() {
        when (index) {
            0 -> activity.finish()
            1 -> activity.startActivity(Intent(activity, AddListActivity::class.java))
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing HomeActivity in the task and clears the
            // activities above it, instead of stacking a new copy.
            2 -> activity.startActivity(Intent(activity, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            3 -> activity.startActivity(Intent(activity, CategoryVisibilityActivity::class.java))
            4 -> activity.startActivity(Intent(activity, ChannelOrderActivity::class.java))
            5 -> activity.startActivity(Intent(activity, PlaybackSettingsActivity::class.java))
            6 -> {
                val entries = ThemeOption.entries
                // The same Ref object goes to both the choice listener and the apply listener, so
                // they share one mutable selection rather than separate copies.
                val current = Ref.ObjectRef<ThemeOption>()
                current.element = AppHelpers.getAppearanceMode(activity)
                // The initially checked item is the saved mode's ordinal. This lines up with the
                // list positions because entries holds enum constants in ordinal order. Cancel has
                // no listener and only closes the dialog.
                DialogViews.styleDialog(DialogViews.createDialogBuilder(activity).setTitle(R.string.appearance_title).setSingleChoiceItems(entries.map {
                    activity.getText(it.labelRes) }.toTypedArray(), current.element.ordinal, ChoiceClickListener3(current, entries, 1)).setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.appearance_apply, AccentDialogListener(activity, current)).create(), true)
            }
            7 -> {
                // Without premium, the user sees an explanation whose positive button goes to
                // EditionClickListener instead of the accent picker.
                if (!AppHelpers.isPremiumUser(activity)) {
                    DialogViews.styleDialog(DialogViews.createDialogBuilder(activity).setTitle(R.string.accent_title).setMessage(R.string.accent_premium_required).setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.accent_see_edition, EditionClickListener(activity, 0)).create(), true)
                } else {
                    val entries = AccentOption.entries
                    val selected = Ref.ObjectRef<AccentOption>()
                    selected.element = AppHelpers.getSavedAccent(activity)
                    DialogViews.styleDialog(DialogViews.createDialogBuilder(activity).setTitle(R.string.accent_title).setSingleChoiceItems(entries.map {
                        // ChoiceClickListener3 gets tag 0 here and 1 for appearance.
                        // AccentDialogListener gets its arguments as (selected, activity), so a
                        // different constructor is used than in the appearance case.
                        activity.getText(it.labelRes) }.toTypedArray(), selected.element.ordinal, ChoiceClickListener3(selected, entries, 0)).setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.appearance_apply, AccentDialogListener(selected, activity)).create(), true)
                }
            }
            8 -> activity.startActivity(Intent(activity, ParentalActivity::class.java))
            9 -> activity.startActivity(Intent(activity, BackupActivity::class.java))
            10 -> activity.startActivity(Intent(activity, CloudManagementActivity::class.java))
            11 -> activity.startActivity(Intent(activity, EditionActivity::class.java))
            12 -> activity.startActivity(Intent(activity, AdvertisingPrivacyActivity::class.java))
            13 -> activity.startActivity(Intent(activity, ServiceInformationActivity::class.java))
            14 -> activity.startActivity(Intent(activity, DirectUpdateActivity::class.java))
            15 -> activity.startActivity(Intent(activity, HistorySettingsActivity::class.java))
            // The tap is silently ignored if an operation is running, the activity is busy, a
            // stored dialog is showing, or the activity is not active and resumed. A null
            // activeDialog counts as none showing.
            16 -> if (!activity.operationRunning && !activity.busy && activity.activeDialog?.isShowing != true && activity.isActiveAndResumed()) {
                val dialog = DialogViews.createDialogBuilder(activity).setTitle(R.string.artwork_cache_title).setMessage(R.string.artwork_cache_confirm).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.continue_action, SettingsClickListener(activity, 1)).create()
                val button = activity.clearCache
                // Storing the dialog in activeDialog makes the guard above block a second one
                // while it is open. DismissHandler gets the dialog and the clearCache view with
                // tag 7.
                activity.activeDialog = dialog
                dialog.setOnDismissListener(DismissHandler(activity, dialog, button, 7))
                DialogViews.styleDialog(dialog, true)
                // Focus starts on the cancel button, so a plain confirm key press closes the
                // dialog instead of starting the action.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus()
            }
            17 -> activity.startActivity(Intent(activity, HelpActivity::class.java))
            else -> if ((activity.application as GrnApplication).demonstrationMode) activity.showDemoUnavailableDialog() else if (!activity.busy && !activity.operationRunning && activity.activeDialog?.isShowing != true && activity.isActiveAndResumed()) {
                // SettingsClickListener takes tag 0 here and 1 for the cache dialog, which tells
                // the two confirmations apart.
                val dialog = DialogViews.createDialogBuilder(activity).setTitle(R.string.reset_data_title).setMessage(R.string.reset_data_confirm).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.reset_data_action, SettingsClickListener(activity, 0)).create()
                val button = activity.clearAllData
                activity.activeDialog = dialog
                dialog.setOnDismissListener(DismissHandler(activity, dialog, button, 7))
                DialogViews.styleDialog(dialog, true)
                // As with the cache dialog, cancel gets the initial focus.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus()
            }
        }
    }
}
