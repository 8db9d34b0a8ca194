/*
 * Rearranges a search header between a narrow and a wide layout whenever the observed view's width
 * crosses a font-scaled threshold. The computed mode is cached in widthState, so work happens only
 * on a change of mode. On a change, the category scroller is moved between the two panels, and the
 * layout params of the search field and category view are rebuilt.
 * MainActivity.layoutSearchControls then gets the final pass. Focus inside the scroller is kept
 * across the move.
 */
package app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import dev.valvitix.prototype.MainActivity
import kotlin.jvm.internal.Ref

class CategoryLayoutListener(
    val activity: MainActivity,
    val widthState: Ref.ObjectRef<Boolean?>,
    val categoryScroll: HorizontalScrollView,
    val landscapePanel: LinearLayout,
    val portraitPanel: LinearLayout,
    val searchField: EditText,
    val sortButton: ImageButton,
    val widthRef: Ref.BooleanRef,
    val firstButton: Button,
    val secondButton: Button,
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
        // Switch to the wide layout once the view is at least 600dp wide,
        // scaled up with the font size.
        val widthPixels = DialogViews.dpToPx(activity, 600).toFloat()
        val fontScale = activity.resources.configuration.fontScale
        // Font scales below 1 never shrink the threshold. If 600dp is 1200px and fontScale is 1.5,
        // the view needs at least 1800px of width; with fontScale 0.85 it needs 1200px.
        val landscape = (rightPos - leftPos) >= widthPixels * (if (fontScale < 1f) 1f else fontScale)
        // widthState may start null, so the first layout always applies a mode; later passes in
        // the same mode return here without reparenting anything.
        if (widthState.element == landscape) return
        widthState.element = landscape
        // Focus is captured before the scroller is detached, because removing it from its parent
        // can clear focus inside it; it is restored at the end.
        val focused = categoryScroll.findFocus()
        landscapePanel.orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        (categoryScroll.parent as? ViewGroup)?.removeView(categoryScroll)
        if (landscape) {
            landscapePanel.addView(
                categoryScroll,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = DialogViews.dpToPx(activity, 8) }
            )
        } else {
            portraitPanel.addView(
                categoryScroll,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = DialogViews.dpToPx(activity, 8) }
            )
        }
        // Wide mode assigns 240dp times the font scale (at least 1); narrow mode assigns
        // Int.MAX_VALUE.
        val categoryWidth = if (landscape) {
            val maxScale = activity.resources.configuration.fontScale.coerceAtLeast(1f)
            (DialogViews.dpToPx(activity, 240).toFloat() * maxScale).toInt()
        } else Int.MAX_VALUE
        activity.categories.maxWidth = categoryWidth
        // Zero width with weight 1 lets the search field fill the horizontal space left in wide
        // mode; narrow mode gives it full width and no weight.
        searchField.layoutParams = LinearLayout.LayoutParams(
            if (landscape) 0 else ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            if (landscape) 1f else 0f,
        )
        // The categories get LinearLayout params only while landscapePanel is their parent;
        // otherwise their params are left alone.
        if (activity.categories.parent == landscapePanel) {
            activity.categories.layoutParams = LinearLayout.LayoutParams(
                if (landscape) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                if (landscape) marginStart = DialogViews.dpToPx(activity, 8) else topMargin = DialogViews.dpToPx(activity, 8)
            }
        }
        // Runs after every panel and params change above, so it sees the final arrangement.
        MainActivity.layoutSearchControls(
            landscapePanel, activity, sortButton, widthRef,
            firstButton, searchField, secondButton,
        )
        focused?.requestFocus()
    }
}
