package prompts

import android.widget.Button
import dev.valvitix.prototype.HomeActivity

/**
 * Runs after an ads choice is saved on the quick-start ads step: focus goes on to the dialog's
 * Next button while that dialog still shows.
 */
class AdsChoiceCallback(val activity: HomeActivity, val next: Button) : () -> Unit {
    override fun invoke() {
        if (activity.quickStartDialog?.isShowing == true) {
            next.requestFocus()
        }
    }
}
