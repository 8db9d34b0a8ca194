/*
 * Handles a dialog button press by kind. Only kind 0 passes on the dialog and the pressed button.
 * Kinds 1 and 2 launch work in the activity's lifecycle scope, which is cancelled when that
 * lifecycle is destroyed.
 */
package app.listeners

import android.app.Activity
import android.content.DialogInterface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.ui.DiagnosticTask
import app.ui.ResumeCheckAction
import app.ui.ScreenCoroutine
import com.valvitix.direct.R
import dev.valvitix.prototype.CloudManagementActivity
import dev.valvitix.prototype.DiagnosticActivity
import dev.valvitix.prototype.SellerAccessActivity
import kotlinx.coroutines.launch
import yads.tl0

/**
 * Dialog button listener whose [kind] selects the call made on [target].
 */
class DialogClickHandler(
        val kind: Int,
        val target: Any
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> tl0.a(target as Function1<*, *>, dialog, which)
            1 -> {
                val activity = target as CloudManagementActivity
                // Launches only while the activity is resumed, so a press arriving later does
                // nothing.
                if (activity.lifecycle.currentState >= Lifecycle.State.RESUMED) {
                    activity.lifecycleScope.launch(block = ScreenCoroutine(activity, null, 2))
                }
            }
            2 -> {
                val activity = target as DiagnosticActivity
                // Start the cache job only once.
                if (!activity.cacheRunning) {
                    // The flag is set and the button disabled before launching, so repeated
                    // presses start nothing further.
                    activity.cacheRunning = true
                    activity.cacheAction.isEnabled = false
                    activity.cacheStatus.setText(R.string.artwork_cache_running)
                    activity.lifecycleScope.launch(block = DiagnosticTask(activity, null, 0))
                }
            }
            // Finishes this activity and the activities below it in the task that share its
            // affinity.
            3 -> (target as Activity).finishAffinity()
            4 -> {
                val action = target as ResumeCheckAction
                action.invoke()
            }
            else -> {
                val activity = target as SellerAccessActivity
                activity.requestAccess(true)
            }
        }
    }
}
