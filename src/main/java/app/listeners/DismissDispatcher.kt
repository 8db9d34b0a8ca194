/*
 * Handles dialog dismissal by selector. Selector 3 clears HomeActivity's quick-start dialog, ads
 * panel and step, then moves focus back. Every other selector cancels the Job passed in as target.
 */
package app.listeners

import android.content.DialogInterface

import dev.valvitix.prototype.HomeActivity

import kotlinx.coroutines.Job

class DismissDispatcher(
    val selector: Int,
    val target: Any?,
) : DialogInterface.OnDismissListener {

    override fun onDismiss(di: DialogInterface?) {
        when (selector) {
            3 -> {
                val activity = target as HomeActivity
                activity.quickStartDialog = null
                activity.adsPanel = null
                activity.adsPanelActive = false
                activity.quickStartStep = 0
                // Focus is requested only when the open-list control is enabled; otherwise focus
                // is left where it is.
                if (activity.openList.isEnabled) {
                    activity.openList.requestFocus()
                }
            }
            else -> (target as Job).cancel(null)
        }
    }
}
