/*
 * Maps an integer mode to one action on a CloudManagementActivity, so a single class can back
 * several menu entries. Modes 0 to 5 each pick one action: refresh the QR, toggle key visibility,
 * start a status check, confirm reactivation, open the live catalog, or open seller access. Any
 * other value finishes the activity.
 */
package app.ui

import android.app.AlertDialog
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import com.valvitix.direct.R
import dev.valvitix.prototype.CloudManagementActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.MainActivity
import dev.valvitix.prototype.SellerAccessActivity

class CloudMenuAction(private val activity: CloudManagementActivity, private val mode: Int) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> activity.refreshQr()
            1 -> {
                // The flag is flipped first so that updateLabels redraws from the new value.
                activity.keyRevealed = !activity.keyRevealed
                activity.updateLabels()
            }

            2 -> (activity.application as GrnApplication).stateHolder.startCheck()
            // A new dialog is built only when none is stored or the stored one is not showing.
            // Repeated presses therefore never stack two confirmations.
            3 -> if (activity.dialog?.isShowing != true) {
                val dialog =
                    DialogViews.createDialogBuilder(activity)
                        .setTitle(R.string.cloud_reactivate)
                        .setMessage(R.string.cloud_reactivate_confirm)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.continue_action) { _, _ -> activity.lifecycleScope.launch { CloudStatusCheck((activity.application as GrnApplication).stateHolder).run() } }
                        .create()
                // Storing the dialog on the activity is what lets the guard above see it on the
                // next press.
                activity.dialog = dialog
                // Clearing the reference on dismiss lets a later press open a fresh dialog.
                dialog.setOnDismissListener { activity.dialog = null }
                DialogViews.styleDialog(dialog, true)
                // Focus starts on Cancel, so the first key press does not start a reactivation.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus()
            }

            // When liveReadySourceId is null, this mode does nothing.
            4 -> if ((activity.application as GrnApplication).stateHolder.stateStore.value.liveReadySourceId != null) activity.startActivity(
                Intent(
                    activity,
                    MainActivity::class.java
                ).putExtra("open_live_catalog", true)
            )

            5 -> activity.startActivity(Intent(activity, SellerAccessActivity::class.java))
            else -> activity.finish()
        }
    }
}
