/*
 * Reacts to changes in the size of the list's surroundings by reapplying the filter layout and
 * refreshing the list. It does this at once, or defers it through a posted ScrollRestorer while
 * the list is computing its layout.
 */
package app.ui

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import dev.valvitix.prototype.MainActivity

class ListLayoutListener2(
    val activity: dev.valvitix.prototype.MainActivity,
    val panelA: LinearLayout,
    val panelB: LinearLayout,
    val stateA: kotlin.jvm.internal.Ref.ObjectRef<Boolean?>,
    val scrollA: HorizontalScrollView,
    val stateB: kotlin.jvm.internal.Ref.ObjectRef<Boolean?>,
    val panelC: LinearLayout,
    val widthRef: kotlin.jvm.internal.Ref.BooleanRef,
    val scrollB: HorizontalScrollView,
) : View.OnLayoutChangeListener {
    override
    fun onLayoutChange(
        view: View?,
        leftPos: Int,
        topPos: Int,
        rightPos: Int,
        bottomPos: Int,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        // Adjust layout when the panel size changes.
        if ((rightPos - leftPos) != (right - left) || (bottomPos - topPos) != (bottom - top)) {
            // A change in width alone or height alone is enough to get here; a move without any
            // resize is ignored.
            val recycler = activity.list
            // The list's layout must not be changed while it is computing one, so the same
            // arguments are handed to a posted runnable that runs after the current pass.
            if (recycler.isComputingLayout) {
                activity.list.post(
                    ScrollRestorer(
                        activity,
                        panelA,
                        panelB,
                        stateA,
                        scrollA,
                        stateB,
                        panelC,
                        widthRef,
                        scrollB
                    )
                )
            } else {
                // The current UI state's kind is read at call time, and is not captured when the
                // listener is built.
                MainActivity.applyFilterLayout(
                    activity,
                    panelA,
                    panelB,
                    stateA,
                    scrollA,
                    stateB,
                    panelC,
                    widthRef,
                    scrollB,
                    activity.viewModel.uiStateFlow.value.kind
                )
            }
            // This runs in both branches, so when the filter layout is deferred, the refresh comes
            // before it.
            activity.refreshListLayout()
        }
    }
}
