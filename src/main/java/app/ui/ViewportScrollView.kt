/*
 * A scroll view whose height is capped at a viewport limit. By default the limit is 30 percent of
 * the screen height in dp, converted to pixels and kept at 1 or more.
 */
package app.ui

import android.widget.ScrollView
import kotlin.math.min

class ViewportScrollView(context: ThemedBaseActivity) : ScrollView(context) {
    var viewportLimit: Int = DialogViews.dpToPx(context, (context.resources.configuration.screenHeightDp * 0.30f).toInt()).coerceAtLeast(1)
        set(value) {
            // Values below 1 become 1, and an unchanged value skips the relayout.
            val next = value.coerceAtLeast(1)
            if (field == next) return
            field = next
            requestLayout()
        }

    init {
        // Focus starts off and is worked out again after each layout.
        isFocusable = false
        isFillViewport = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An unspecified height counts as unbounded, so only the limit applies. For example, a
        // limit of 600 under an exact 400 spec measures with at most 400.
        val incoming = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
            Int.MAX_VALUE else MeasureSpec.getSize(heightMeasureSpec)
        super.onMeasure(widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(min(viewportLimit, incoming), MeasureSpec.AT_MOST))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The view is focusable only on a television, and only when the child is taller than the
        // padded viewport.
        isFocusable = DialogViews.isTelevision(context) &&
            (getChildAt(0)?.height ?: 0) > height - paddingTop - paddingBottom
    }
}
