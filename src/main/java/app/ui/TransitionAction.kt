/*
 * Kind 0 reopens DemonstrationTransitionActivity with add_own_list set and finishes the current
 * one. Any other kind just finishes it. Unit is always returned.
 */
package app.ui

import android.content.Intent
import dev.valvitix.prototype.DemonstrationTransitionActivity

class TransitionAction(val activity: DemonstrationTransitionActivity, val kind: Int) : () -> Any {

    override operator fun invoke(): Any {
        when (kind) {
            0 -> activity.startActivity(Intent(activity, DemonstrationTransitionActivity::class.java).putExtra("add_own_list", true)).also { activity.finish() }
            else -> activity.finish()
        }
        return Unit
    }
}
