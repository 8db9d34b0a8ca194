/*
 * Action callback for ServiceInformationActivity: kind 0 opens DirectUpdateActivity, and any other
 * kind finishes the activity.
 */
package app.ui

import android.content.Intent
import dev.valvitix.prototype.DirectUpdateActivity
import dev.valvitix.prototype.ServiceInformationActivity

class ServiceInfoAction internal constructor(
    private val activity: ServiceInformationActivity,
    private val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            0 ->
                activity.startActivity(
                    Intent(activity, DirectUpdateActivity::class.java))
            else -> activity.finish()
        }
        // Unit is returned explicitly because the declared return type is Any.
        return Unit
    }
}
