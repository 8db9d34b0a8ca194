/*
 * Runnable that restores chip scroll positions by passing both chip rows, their scroll views, a
 * column and the shared Ref holders to MainActivity.restoreChipScroll. The holders are shared with
 * whoever built them, so values written during the restore are visible to that caller.
 */
package app.ui

import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import dev.valvitix.prototype.MainActivity
import kotlin.jvm.internal.Ref

class ScrollRestorer(
    val activity: MainActivity,
    val leftChips: LinearLayout,
    val rightChips: LinearLayout,
    val leftOffset: Ref.ObjectRef<Boolean?>,
    val leftScroll: HorizontalScrollView,
    val rightOffset: Ref.ObjectRef<Boolean?>,
    val rightColumn: LinearLayout,
    val rightOffsetState: Ref.BooleanRef,
    val rightScroll: HorizontalScrollView
) : Runnable {
    override fun run() {
        // The kind is read when the runnable runs, not when it is built, so a delayed run uses the
        // latest UI state.
        val kind = activity.viewModel.uiStateFlow.value.kind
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
