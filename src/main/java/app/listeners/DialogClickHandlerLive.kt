package app.listeners

import android.app.Activity
import android.content.DialogInterface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.ui.DiagnosticTask
import app.ui.ScreenCoroutine
import app.ui.VpnManager
import com.valvitix.direct.R
import dev.valvitix.prototype.CloudManagementActivity
import dev.valvitix.prototype.DiagnosticActivity
import dev.valvitix.prototype.SellerAccessActivity
import kotlinx.coroutines.launch

/**
 * Dialog button listener whose [kind] selects the call made on [target].
 */
// The live part of DialogClickHandler.kt: kind 4 runs another version's resume prompt check
// (ResumeCheckAction, on prompt members that MainActivity's view model doesn't hold) and nothing
// selects it; DialogClickHandler.kt stays as it came, out of the build.
class DialogClickHandler(
        val kind: Int,
        val target: Any
) : DialogInterface.OnClickListener {
    /**
     * The VPN trial dialogs' Disconnect button (DispatchingAction kind 8 passes 2 or 3, the two
     * dialogs): kind 6, which stops the session as the user's own choice.
     */
    constructor(dialogKind: Int) : this(6, dialogKind)

    /**
     * Every kind ignores which button was pressed.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            1 -> {
                val activity = target as CloudManagementActivity
                // The coroutine is launched only while the activity is at least RESUMED; other
                // clicks are dropped.
                if (activity.lifecycle.currentState >= Lifecycle.State.RESUMED) {
                    activity.lifecycleScope.launch { ScreenCoroutine(activity, 2).invoke(this) }
                }
            }
            2 -> {
                val activity = target as DiagnosticActivity
                // Start the cache job only once.
                if (!activity.cacheRunning) {
                    // The flag and the disabled button stop repeated clicks from starting a second
                    // cache job.
                    activity.cacheRunning = true
                    activity.cacheAction.isEnabled = false
                    activity.exportStatusView.setText(R.string.artwork_cache_running)
                    activity.lifecycleScope.launch { DiagnosticTask(activity, 0).run() }
                }
            }
            // Finishes this activity and those below it in the task that share its affinity.
            3 -> (target as Activity).finishAffinity()
            // "user" is the reason VpnController.publishStatus shows as the trial being off.
            6 -> VpnManager.sessionManager.stop("user")
            else -> {
                val activity = target as SellerAccessActivity
                activity.requestAccess(true)
            }
        }
    }
}
