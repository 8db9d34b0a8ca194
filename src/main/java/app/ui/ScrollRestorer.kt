package app.ui

import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import dev.valvitix.prototype.MainActivity
import kotlin.jvm.internal.r_2
import kotlin.jvm.internal.v_2

class ScrollRestorer(
    val activity: MainActivity,
    val leftChips: LinearLayout,
    val rightChips: LinearLayout,
    val leftOffset: v_2,
    val leftScroll: HorizontalScrollView,
    val rightOffset: v_2,
    val rightColumn: LinearLayout,
    val rightOffsetState: r_2,
    val rightScroll: HorizontalScrollView
) : Runnable {
    /**
     * The kind is read when the runnable executes, not when it is built. A posted restore
     * therefore uses whatever kind is current at that moment.
     */
    override fun run() {
        val kind = activity.viewModel().catalog.state.current().kind
        MainActivity.restoreChipScroll(
            activity,
            leftChips,
            rightChips,
            leftOffset,
            leftScroll,
            rightOffset,
            rightColumn,
            rightOffsetState,
            rightScroll,
            kind
        )
    }
}
