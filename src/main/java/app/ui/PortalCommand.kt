/*
 * Runs one PortalActivity action by kind. Kind 0 launches ActivityTask with code 5 in the
 * lifecycle scope, 1 finishes the activity, and any other value returns a new SourceCommands for
 * the application.
 */
package app.ui

import androidx.lifecycle.lifecycleScope
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.PortalActivity
import kotlinx.coroutines.launch

class PortalCommand(
    val activity: PortalActivity,
    val kind: Int,
) : () -> Any {

    override operator fun invoke(): Any {
        return when (kind) {
            0 -> {
                activity.lifecycleScope.launch { ScreenCoroutine(activity, 5).invoke(this) }
                Unit
            }

            1 -> activity.finish()

            else -> SourceCommands(activity.application as GrnApplication)
        }
    }
}
