/*
 * Runs one of three activity responses picked by an integer code, so one class can act as a
 * no-argument callback for several controls.
 */
package app.ui

import app.listeners.DialogClickHandler
import com.valvitix.direct.R
import dev.valvitix.prototype.SellerAccessActivity

class SellerAccessAction(
    private val activity: SellerAccessActivity,
    private val action: Int,
) : () -> Unit {
    override fun invoke() {
        when (action) {
            // Code 0 builds the revoke confirmation only when nothing is in progress and a manager
            // version is known; otherwise it does nothing. The styled dialog is stored on the
            // activity.
            0 -> if (!activity.inProgress && activity.managerVersion != null) {
                DialogViews.createDialogBuilder(activity)
                    .setTitle(R.string.seller_access_revoke)
                    .setMessage(R.string.seller_access_confirm)
                    .setPositiveButton(R.string.seller_access_revoke, DialogClickHandler(5, activity))
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .also { DialogViews.styleDialog(it, true) }
                    .also { activity.dialog = it }
            }

            // Any code other than 0 or 1 finishes the activity.
            1 -> activity.runAccessAction(false)
            else -> activity.finish()
        }
    }
}
