package app.listeners

import android.content.DialogInterface

import dev.valvitix.prototype.HomeActivity

import kotlinx.coroutines.Job

import yads.jf1
import yads.rs0
import yads.ss0

/**
 * The selector picks the dismiss action. Selector 4 and any value not listed cancel target as a
 * Job.
 */
class DismissDispatcher(
    val selector: Int,
    val target: Any?,
) : DialogInterface.OnDismissListener {

    override fun onDismiss(di: DialogInterface?) {
        when (selector) {
            0 -> jf1.a(target as jf1, di)
            1 -> rs0.a(target as () -> Unit, di)
            2 -> ss0.a(target as ss0, di)
            // Clearing the selection state lets the next selection dialog start fresh. Focus goes
            // back to openList only when it is enabled.
            3 -> {
                val activity = target as HomeActivity
                activity.quickStartDialog = null
                activity.adsPanel = null
                activity.adsPanelActive = false
                activity.quickStartStep = 0
                if (activity.openList.isEnabled) {
                    activity.openList.requestFocus()
                }
            }
            else -> (target as Job).cancel(null)
        }
    }
}
