/*
 * Reshapes a LinearLayout container each time the observed view's layout changes, sizing it to the
 * width that view gets. Kinds 0 and 1 switch the container between horizontal and vertical once
 * the width crosses a font-scaled threshold. The else kind caps the container's width and centres
 * it. The passed state Ref keeps the last decision across calls and must be the Ref type each kind
 * casts to, or the cast throws.
 */
package app.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import dev.valvitix.prototype.AddListActivity
import dev.valvitix.prototype.HomeActivity
import java.io.Serializable
import kotlin.jvm.internal.Ref

// kind 0: home screen buttons, 1: row of equal children, else: width-capped centred form.
class ListLayoutListener(
    val target: ThemedBaseActivity,
    val state: Serializable,
    val container: LinearLayout,
    val kind: Int,
) : View.OnLayoutChangeListener {

    @Suppress("UNCHECKED_CAST")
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
        when (kind) {
            0 -> {
                val homePinLayout = target as HomeActivity
                val wideRef = state as Ref.ObjectRef<Boolean?>
                val targetWidth = DialogViews.dpToPx(
                    homePinLayout,
                    420,
                ).toFloat()
                // The font scale can raise the threshold but never lower it. If dpToPx gives 840,
                // fontScale 1.3 makes it 1092, while fontScale 0.85 leaves it at 840 because of
                // coerceAtLeast(1f).
                val minWidth = targetWidth * homePinLayout.resources.configuration.fontScale.coerceAtLeast(1f)
                val wide = (right - left).toFloat() >= minWidth
                // If the Ref holds null, the first call always applies params. After that they
                // change only when the wide/narrow state flips, since setting layoutParams
                // requests another layout on every pass.
                if (wideRef.element != wide) {
                    wideRef.element = wide
                    container.orientation = if (wide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                    // When wide, openList takes weight 1.3 against 1 each for the other two, with
                    // 8dp gaps between them. When narrow, all three fill the width and stack, with
                    // 8dp below openList and 4dp above emptyListDemo.
                    homePinLayout.openList.layoutParams = LinearLayout.LayoutParams(
                        if (wide) 0 else ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        if (wide) 1.3f else 0f,
                    ).apply {
                        if (wide) marginEnd = DialogViews.dpToPx(homePinLayout, 8)
                        else bottomMargin = DialogViews.dpToPx(homePinLayout, 8)
                    }
                    homePinLayout.addList.layoutParams = LinearLayout.LayoutParams(
                        if (wide) 0 else ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        if (wide) 1f else 0f,
                    )
                    homePinLayout.emptyListDemo.layoutParams = LinearLayout.LayoutParams(
                        if (wide) 0 else ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        if (wide) 1f else 0f,
                    ).apply {
                        if (wide) marginStart = DialogViews.dpToPx(homePinLayout, 8)
                        else topMargin = DialogViews.dpToPx(homePinLayout, 4)
                    }
                }
            }

            1 -> {
                val view = target as HomeActivity
                val columnMaxWidthDp = state as Ref.ObjectRef<Boolean?>
                val targetWidth = DialogViews.dpToPx(
                    view,
                    420,
                ).toFloat()
                val minWidth = targetWidth * view.resources.configuration.fontScale.coerceAtLeast(1f)
                val wide = (right - left).toFloat() >= minWidth
                // Same flip check as kind 0, but it applies to every child of the container
                // instead of three named views.
                if (columnMaxWidthDp.element != wide) {
                    columnMaxWidthDp.element = wide
                    container.orientation = if (wide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                    // Each child gets equal weight 1 when wide, and only the first child gets an
                    // 8dp end margin. When narrow, every child fills the width with no margins.
                    repeat(container.childCount) { index ->
                        container.getChildAt(index).layoutParams = LinearLayout.LayoutParams(
                            if (wide) 0 else ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            if (wide) 1f else 0f,
                        ).apply {
                            if (wide && index == 0) marginEnd = DialogViews.dpToPx(view, 8)
                        }
                    }
                }
            }

            else -> {
                val activity = target as AddListActivity
                val maxWidth = state as Ref.IntRef
                // The width is capped at 760dp. For example, if the view is 2000px wide and
                // dpToPx(760) is 1520, the container gets 1520px, while a 1000px view keeps 1000.
                val available = (right - left).coerceAtMost(
                    DialogViews.dpToPx(activity, 760),
                )
                // Zero or negative widths from a view not yet laid out are skipped, as are
                // unchanged widths, so params are replaced only when the capped width changes.
                if (available > 0 && available != maxWidth.element) {
                    maxWidth.element = available
                    // TOP or CENTER_HORIZONTAL gravity keeps the capped column at the top and
                    // splits the spare width evenly on both sides.
                    container.layoutParams = FrameLayout.LayoutParams(
                        available,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                    )
                }
            }
        }
    }
}
