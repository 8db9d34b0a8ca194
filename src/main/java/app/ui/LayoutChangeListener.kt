/*
 * Reflows two screens as their container's width changes, chosen by kind. For AddListActivity
 * (kind 0) the two columns sit side by side or stack. For SeriesActivity (kind 1) the column of
 * previous and next buttons and the back button take one of three arrangements. The last applied
 * choice lives in the shared state ref, and layout params are rewritten only when the choice
 * changes, so the layout pass they trigger finds nothing to do.
 */
package app.ui

import android.view.View
import android.widget.LinearLayout
import dev.valvitix.prototype.AddListActivity
import dev.valvitix.prototype.SeriesActivity
import kotlin.jvm.internal.Ref
import kotlin.math.max

class LayoutChangeListener private constructor(
    val kind: Int,
    val container: LinearLayout,
    val state: Ref.ObjectRef<Any?>,
    val column: LinearLayout,
    val activity: ThemedBaseActivity,
) : View.OnLayoutChangeListener {

    /**
     * Kind 1; state holds the last arrangement as an Int, null before the first layout.
     */
    constructor(container: LinearLayout, activity: SeriesActivity, state: Ref.ObjectRef<Any?>, column: LinearLayout) :
        this(1, container, state, column, activity)

    /**
     * Kind 0; state holds whether the wide layout is applied.
     */
    constructor(activity: AddListActivity, state: Ref.ObjectRef<Any?>, container: LinearLayout, column: LinearLayout) :
        this(0, container, state, column, activity)

    override fun onLayoutChange(
        view: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
    ) {
        when (kind) {
            0 -> {
                // Side by side once the width reaches 560dp, scaled up by the font scale
                val activity = activity as AddListActivity
                val minWidth = DialogViews.dpToPx(activity, 560).toFloat()
                val fontScale = activity.resources.configuration.fontScale
                // A font scale below 1 counts as 1, so at fontScale 1.3 the wide layout needs
                // 728dp.
                val wide = (right - left).toFloat() >= minWidth * (if (fontScale < 1.0f) 1.0f else fontScale)
                if (state.element != wide) {
                    state.element = wide
                    // 0 is horizontal and 1 vertical; -1 and -2 below are MATCH_PARENT and
                    // WRAP_CONTENT.
                    container.orientation = if (wide) 0 else 1
                    column.setLayoutParams(LinearLayout.LayoutParams(if (wide) 0 else -1, -2, if (wide) 1.0f else 0.0f))
                    val hostColumn = activity.hostColumn
                    val width = if (wide) 0 else -1
                    val params = LinearLayout.LayoutParams(width, -2, if (wide) 1.0f else 0.0f)
                    params.marginStart = if (wide) DialogViews.dpToPx(activity, 12) else 0
                    // When wide, both columns get width 0 and weight 1, splitting the row equally
                    // with a 12dp gap.
                    hostColumn.layoutParams = params
                }
            }
            else -> {
                // 0: everything in one row, 1: buttons in a row below, 2: buttons stacked
                val activity = activity as SeriesActivity
                val available = (right - left - container.paddingLeft - container.paddingRight).toFloat()
                val paint = activity.previous.paint
                val measureText = paint.measureText(activity.previous.text.toString())
                val previousTextWidth = measureText + activity.previous.compoundPaddingLeft.toFloat() + activity.previous.compoundPaddingRight.toFloat()
                val previousWidth = previousTextWidth
                val nextPaint = activity.next.paint
                val nextTextWidth = nextPaint.measureText(activity.next.text.toString())
                // max is the wider of the two buttons' text plus compound padding, plus 8dp.
                val max = max(
                    previousWidth,
                    nextTextWidth + activity.next.compoundPaddingLeft.toFloat() + activity.next.compoundPaddingRight.toFloat(),
                ) + DialogViews.dpToPx(activity, 8).toFloat()
                // One row needs room for 3.4 button widths (column weight 2 plus back weight 1.4);
                // e.g. at 3 px per dp, an available width of 1000 gives 280 for layout 0 and 488
                // for layout 1, each compared with max.
                val layout = when {
                    (available - DialogViews.dpToPx(activity, 16).toFloat()) / 3.4f >= max -> {
                        0
                    }
                    (available - DialogViews.dpToPx(activity, 8).toFloat()) / 2.0f >= max -> {
                        1
                    }
                    else -> 2
                }
                val current = state.element as Int?
                if (current == null || current!!.toInt() != layout) {
                    state.element = layout
                    val horizontal = if (layout == 0) 1 else 0
                    val stacked = if (layout == 2) true else false
                    // Inverting and masking maps horizontal 1 to orientation 0 (horizontal) and 0
                    // to 1 (vertical).
                    container.orientation = horizontal.inv() and 1
                    column.orientation = if (stacked) 1 else 0
                    val previous = activity.previous
                    val params = LinearLayout.LayoutParams(if (stacked) -1 else 0, -2, if (stacked) 0.0f else 1.0f)
                    val gap = DialogViews.dpToPx(activity, 8).toFloat()
                    // Previous is spaced 8dp from next, below it when stacked and beside it
                    // otherwise.
                    if (stacked) {
                        params.bottomMargin = gap.toInt()
                    } else {
                        params.marginEnd = gap.toInt()
                    }
                    previous.layoutParams = params
                    activity.next.layoutParams = LinearLayout.LayoutParams(if (stacked) -1 else 0, -2, if (stacked) 0.0f else 1.0f)
                    val columnParams = LinearLayout.LayoutParams(if (horizontal != 0) 0 else -1, -2, if (horizontal != 0) 2.0f else 0.0f)
                    if (horizontal != 0) {
                        columnParams.marginEnd = DialogViews.dpToPx(activity, 8).toFloat().toInt()
                    }
                    column.layoutParams = columnParams
                    val back = activity.back
                    // In a row the back button takes weight 1.4 beside the column's 2.0; otherwise
                    // it spans the width 8dp below.
                    val backParams = LinearLayout.LayoutParams(if (horizontal != 0) 0 else -1, -2, if (horizontal != 0) 1.4f else 0.0f)
                    if (horizontal == 0) {
                        backParams.topMargin = DialogViews.dpToPx(activity, 8).toFloat().toInt()
                    }
                    back.layoutParams = backParams
                }
            }
        }
    }
}
