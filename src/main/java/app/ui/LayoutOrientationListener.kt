/*
 * Switches a two-panel `LinearLayout` between side-by-side and stacked as its laid-out width
 * changes. On each layout pass, the width (right minus left, in pixels) is compared with a dp
 * threshold multiplied by the font scale, clamped to at least 1. Layout params are rebuilt only
 * when that decision differs from the one cached in the shared `state` ref. Its initial null
 * therefore forces the first pass to apply. The mode fixes which activity type the owner must be,
 * the threshold, and the weights and margins. The anchor is cast to `LinearLayout` in modes 0 to 2
 * and to `Button` otherwise, so a mismatched view throws `ClassCastException`.
 */
package app.ui

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import dev.valvitix.prototype.AddListActivity
import dev.valvitix.prototype.CloudManagementActivity
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.MainActivity
import kotlin.jvm.internal.Ref

/** Lays the two panels out side by side once the width allows it, stacked otherwise. */
class LayoutOrientationListener(
    val owner: ThemedBaseActivity,
    val state: Ref.ObjectRef<Boolean?>,
    val container: LinearLayout,
    val detailPanel: LinearLayout,
    val anchor: View,
    val mode: Int,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        when (mode) {
      0 -> {
        val context = owner as AddListActivity
        val anchorLayout = anchor as LinearLayout
        // With the 560dp threshold and a font scale of 1.3, the row needs 728dp to go horizontal.
        // A scale of 0.85 is clamped to 1, so smaller fonts never lower the threshold.
        val useHorizontal =
                (right - left).toFloat() >= DialogViews.dpToPx(context, 560).toFloat() * context.resources.configuration.fontScale.coerceAtLeast(1f)
            // Assigning `layoutParams` requests another layout, which calls this listener again.
            // Returning when the decision is unchanged stops that from repeating.
            if (state.element == useHorizontal) return
            state.element = useHorizontal
            container.orientation = if (useHorizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            // Side by side, a width of 0 with equal weights of 1 splits the row evenly. Stacked,
            // each panel takes the full width with weight 0.
            detailPanel.layoutParams =
                    LinearLayout.LayoutParams(if (useHorizontal) 0 else LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, if (useHorizontal) 1f else 0f).apply { marginEnd = if (useHorizontal) DialogViews.dpToPx(context, 12) else 0 }
            anchorLayout.layoutParams =
                    LinearLayout.LayoutParams(if (useHorizontal) 0 else LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, if (useHorizontal) 1f else 0f)
      }
      1 -> {
        val context = owner as CloudManagementActivity
        val anchorLayout = anchor as LinearLayout
        val useHorizontal =
                (right - left).toFloat() >= DialogViews.dpToPx(context, 640).toFloat() * context.resources.configuration.fontScale.coerceAtLeast(1f)
            if (state.element == useHorizontal) return
            state.element = useHorizontal
            container.orientation = if (useHorizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            // Horizontally, weights of 0.9 and 1.25 give the detail panel about 42% of the row
            // (0.9 / 2.15). Each branch builds fresh params, so only its own margin is set: an end
            // margin of 20dp beside the other panel, or a bottom margin of 16dp above it.
            detailPanel.layoutParams =
                    LinearLayout.LayoutParams(if (useHorizontal) 0 else LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, if (useHorizontal) 0.9f else 0f).apply { if (useHorizontal) marginEnd = DialogViews.dpToPx(context, 20) else bottomMargin = DialogViews.dpToPx(context, 16) }
            anchorLayout.layoutParams =
                    LinearLayout.LayoutParams(if (useHorizontal) 0 else LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, if (useHorizontal) 1.25f else 0f)
      }
      2 -> {
        val context = owner as HomeActivity
        val anchorLayout = anchor as LinearLayout
        val useHorizontal =
                (right - left).toFloat() >= DialogViews.dpToPx(context, if (!DialogViews.isTelevision(context)) 760 else 640).toFloat() * context.resources.configuration.fontScale.coerceAtLeast(1f)
            if (state.element == useHorizontal) return
            state.element = useHorizontal
            container.orientation = if (useHorizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            // Weights of 2.6 and 1 give the detail panel about 72% of the row (2.6 / 3.6).
            // Stacked, it gets a 16dp bottom margin instead of the end margin.
            detailPanel.layoutParams =
                    if (useHorizontal) LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        2.6f,
                    ).apply { marginEnd = DialogViews.dpToPx(context, 16) } else LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ).apply { bottomMargin = DialogViews.dpToPx(context, 16) }
            anchorLayout.layoutParams =
                    if (useHorizontal) LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f) else LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        )
      }
      else -> {
        val context = owner as MainActivity
        // Here the anchor is a button. Side by side, it keeps its wrap-content width and the
        // weight-1 detail panel fills the rest. Stacked, it spans the full width.
        val anchorButton = anchor as Button
        val useHorizontal =
                (right - left).toFloat() >= DialogViews.dpToPx(context, 320).toFloat() * context.resources.configuration.fontScale.coerceAtLeast(1f)
            if (state.element == useHorizontal) return
            state.element = useHorizontal
            container.orientation = if (useHorizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            detailPanel.layoutParams =
                    if (useHorizontal) LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f,
                    ) else LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        )
            anchorButton.layoutParams =
                    LinearLayout.LayoutParams(
                        if (useHorizontal) LinearLayout.LayoutParams.WRAP_CONTENT else LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    )
      }
      }
    }
}
