/*
 * Binds the edition screen by launching a separate job in the given scope and then collecting the
 * presenter's state into a collector that holds the passed views. The collect call suspends the
 * caller, so bind does not return while collection runs.
 */
package app.ui

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import dev.valvitix.prototype.EditionActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object EditionBindingCoroutine {
    suspend fun bind(scope: CoroutineScope, activity: EditionActivity, view: TextView, view1: TextView, layout: LinearLayout, button: Button, button1: Button, view2: TextView, button2: Button, view3: TextView, button3: Button, view4: TextView, layout1: LinearLayout) {
        scope.launch { androidx.lifecycle.i0_2(activity).run() }
        val presenter = activity.presenter
        val source = presenter.state
        val option = EditionStateCollector(view, view1, activity, layout, button, button1, view2, button2, view3, button3, view4, layout1)
        // The state flow never completes, so this collects for as long as the scope lives
        source.collect(option)
    }
}
