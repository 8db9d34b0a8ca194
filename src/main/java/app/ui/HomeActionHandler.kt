/*
 * Maps an integer action code to one home-screen action, so one class can serve many click
 * handlers or callbacks, each built with its own code. Most codes start another activity or call a
 * HomeActivity method. Codes 4, 6 and 7 first require the activity to be active and the settings
 * not busy, and codes 1 and 7 also require the RESUMED state. invoke returns Unit for most codes,
 * false for code 13, and for any code not listed it returns the backend from
 * VpnManager.createBackend.
 */
package app.ui

import android.content.Intent
import androidx.lifecycle.Lifecycle
import app.util.CommonUtils
import com.valvitix.direct.R
import dev.valvitix.prototype.AddListActivity
import dev.valvitix.prototype.CloudManagementActivity
import dev.valvitix.prototype.DemonstrationTransitionActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.SettingsActivity

/**
 * Runs the home screen action selected by [actionType].
 */
class HomeActionHandler(
    val activity: HomeActivity,
    val actionType: Int,
) : () -> Any {
    override fun invoke(): Any {
        when (actionType) {
            0 -> activity.startActivity(Intent(activity, SettingsActivity::class.java))
            1 -> {
                // The announcement dialog is built only while the activity is resumed; otherwise
                // the call does nothing.
                if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    val app = activity.application as GrnApplication
                    val updater = app.updater
                    val policy = updater.policyHolder.value.policy
                    // With no announcement digest, no dialog is built and the action returns Unit,
                    // like the other codes.
                    val digest = policy.announcementDigest() ?: return Unit
                    // Any dialog already tracked in activeDialog is dismissed first, so only the
                    // new popup is tracked there.
                    activity.activeDialog?.dismiss()
                    val popup = DialogViews.createDialogBuilder(activity)
                        .setTitle(R.string.service_announcements)
                        .setMessage(policy.announcement)
                        .setNegativeButton(R.string.service_notice_later, null)
                        .setPositiveButton(
                            R.string.service_notice_read,
                            ChoiceClickListener(activity, updater, digest, 0),
                        )
                        .create()
                    // The popup is stored before its dismiss listener is set; that listener gets
                    // both the activity and this popup.
                    activity.activeDialog = popup
                    popup.setOnDismissListener(DismissHandler(activity, popup, 4))
                    DialogViews.styleDialog(popup, true)
                }
            }
            2 -> activity.reloadList()
            3 -> {
                val sourceId = activity.selectedList?.sourceId
                if (sourceId == null) {
                    activity.openSavedList()
                } else {
                    // A list with a source id opens only from the PIN prompt's callback (action 8).
                    CommonUtils.showPinPrompt(activity, sourceId, true, HomeActionHandler(activity, 8))
                }
            }
            4 -> {
                // Adding or editing a list is refused while an import runs or the activity is
                // inactive.
                if (activity.isActive && !(activity.application as GrnApplication).settings.isBusy()) {
                    // With a list selected this edits it (the button reads "Manage list");
                    // otherwise it adds one.
                    if (activity.hasSelectedList) {
                        activity.selectedList?.let { activity.startEditList(it.sourceId) }
                    } else {
                        activity.startActivity(Intent(activity, AddListActivity::class.java))
                    }
                }
            }
            // Enters the demonstration flow with demo_enter set to true; action 11 sends the same
            // activity with demo_enter set to false.
            5 -> {
                activity.startActivity(
                    Intent(activity, DemonstrationTransitionActivity::class.java)
                        .putExtra("demo_enter", true)
                        .putExtra("open_demo_list", false),
                )
            }
            // Unlike action 4, this always opens the add screen, even when a list is selected.
            6 -> {
                if (activity.isActive && !(activity.application as GrnApplication).settings.isBusy()) {
                    activity.startActivity(Intent(activity, AddListActivity::class.java))
                }
            }
            7 -> {
                if (activity.isActive && !(activity.application as GrnApplication).settings.isBusy() &&
                    activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                ) {
                    activity.startActivity(Intent(activity, CloudManagementActivity::class.java))
                }
            }
            // This is the callback that action 3's PIN prompt runs.
            8 -> activity.openSavedList()
            // Flips the current reveal state each time it is called.
            9 -> activity.updateKeyReveal(!activity.keyRevealed)
            // Focus goes to the open-list button only when it is shown and enabled, and to the
            // add-list button otherwise.
            10 -> if (activity.openList.isShown && activity.openList.isEnabled) {
                activity.openList.requestFocus()
            } else {
                activity.addList.requestFocus()
            }
            11 -> {
                activity.startActivity(
                    Intent(activity, DemonstrationTransitionActivity::class.java)
                        .putExtra("demo_enter", false)
                        .putExtra("open_demo_list", false),
                )
            }
            // Opens the add screen with none of the active or busy checks that actions 4 and 6
            // make.
            12 -> activity.startActivity(Intent(activity, AddListActivity::class.java))
            13 -> {
                val app = activity.application as GrnApplication
                // In demonstration mode the data store is not refreshed.
                if (!app.demonstrationMode) {
                    app.dataStore.refresh()
                    app.updater.policyHolder.value.policy
                }
                return false
            }
            else -> return VpnManager.createBackend(activity.application)
        }
        return Unit
    }
}
