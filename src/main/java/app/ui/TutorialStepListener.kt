/*
 * Which constructor builds this handler decides what it does. The primary constructor makes a back
 * button (mode 0). The secondary one, which takes demo second, makes a forward button (mode 1).
 * Both move through HomeActivity.showQuickStartStep using the activity's current step.
 */
package app.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import dev.valvitix.prototype.DemonstrationTransitionActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity

/** Steps back, advances or completes the quick-start tutorial. */
class TutorialStepListener(
    val activity: HomeActivity,
    val body: LinearLayout,
    val scroll: ScrollView,
    val dialog: AlertDialog,
    val app: GrnApplication,
    val demo: Boolean,
) : View.OnClickListener {
    /**
     * Set only at construction, so one instance keeps a single role.
     */
    var mode = 0
        private set

    constructor(
        activity: HomeActivity,
        demo: Boolean,
        dialog: AlertDialog,
        body: LinearLayout,
        scroll: ScrollView,
        app: GrnApplication,
    ) : this(activity, body, scroll, dialog, app, demo) {
        mode = 1
    }

    override fun onClick(v: View?) {
        if (mode == 0) {
            activity.showQuickStartStep(body, scroll, dialog, app, demo, activity.quickStartStep - 1)
        } else if (activity.quickStartStep < 4) {
            activity.showQuickStartStep(body, scroll, dialog, app, demo, activity.quickStartStep + 1)
        } else if (demo) {
            // In demo, finishing opens the saved list directly if demonstration mode is already
            // on. Otherwise it launches the transition activity with extras asking it to enter
            // demo and open the list.
            dialog.dismiss()
            if (app.demonstrationMode) activity.openSavedList() else activity.startActivity(
                Intent(activity, DemonstrationTransitionActivity::class.java)
                    .putExtra("demo_enter", true).putExtra("open_demo_list", true),
            )
        } else {
            dialog.dismiss()
        }
    }
}
