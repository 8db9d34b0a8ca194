/*
 * On each measure, it caps the heights of two scrolling children as percentages of the available
 * height and leaves room for a 48dp action row. While activity.layoutCache is null, it records the
 * incoming height and width. Once the cache exists, compact layouts reuse the recorded height as
 * an exact spec for as long as the width stays the same. The view in contentRef is measured first,
 * at full width with unbounded height, and its height sets a floor for the primary cap.
 */
package app.ui

import android.view.View
import android.widget.LinearLayout
import dev.valvitix.prototype.MainActivity
import kotlin.jvm.internal.Ref

internal class ResponsiveControlsLayout(
    private val activity: MainActivity,
    private val compact: Boolean,
    private val contentRef: Ref.ObjectRef<View?>,
    private val primaryView: MaxHeightScrollView,
    private val secondaryView: MaxHeightScrollView,
) : LinearLayout(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val measuredHeightSpec = if (
            compact &&
            activity.layoutCache != null &&
            lastHeight > 0 &&
            lastWidth == parentWidth
        ) {
            // Reuse the remembered height while the width is unchanged.
            MeasureSpec.makeMeasureSpec(lastHeight, MeasureSpec.EXACTLY)
        } else {
            heightMeasureSpec
        }
        if (activity.layoutCache == null) {
            // Recording stops once layoutCache is set, so the remembered size is the last one seen
            // before that.
            lastHeight = MeasureSpec.getSize(heightMeasureSpec)
            lastWidth = parentWidth
        }
        val availableHeight = (MeasureSpec.getSize(measuredHeightSpec) - paddingTop - paddingBottom)
            .coerceAtLeast(0)
        // Below 400dp, both caps use smaller percentages.
        val shortControlSurface = availableHeight < DialogViews.dpToPx(activity, 400)
        val availableWidth = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight)
            .coerceAtLeast(0)
        contentRef.element?.measure(
            MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        // Share the height between both scrollers while leaving room for the
        // 48dp action row.
        primaryView.maxHeight = ((if (shortControlSurface) 18 else 22) * availableHeight / 100)
            .coerceAtLeast((contentRef.element?.measuredHeight ?: DialogViews.dpToPx(activity, 48)).coerceAtLeast(DialogViews.dpToPx(activity, 48)))
            .let { limit ->
                if (primaryView.visibility == GONE) {
                    // A hidden primary gets 0, so it takes nothing from the secondary's
                    // remaining-space limit.
                    0
                } else {
                    // The primary never exceeds the available height minus 96dp, even when the
                    // content floor is larger.
                    val resultHeight = (availableHeight - DialogViews.dpToPx(activity, 96)).coerceAtLeast(0)
                    limit.coerceAtMost(resultHeight)
                }
            }
        val actionHeight = DialogViews.dpToPx(activity, 48)
        // Example: with 1000px available at density 1, not compact, and content 300px tall, the
        // primary cap is max(220, 300) = 300, and the secondary cap is min(500, 1000 - 300 - 48) =
        // 500.
        secondaryView.maxHeight = ((if (shortControlSurface) 38 else if (compact) 44 else 50) * availableHeight / 100)
            .coerceAtMost((availableHeight - primaryView.maxHeight - actionHeight).coerceAtLeast(0))
        // The parent measures with the spec that may have been substituted, so the remembered
        // height wins in compact mode.
        super.onMeasure(widthMeasureSpec, measuredHeightSpec)
    }

    /**
     * Both start at 0, so the remembered height is not reused until a positive height has been
     * recorded.
     */
    private var lastHeight = 0
    private var lastWidth = 0
}
