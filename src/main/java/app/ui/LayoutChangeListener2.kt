/*
 * Reacts to layout changes of one view by reshaping other views, with the branch chosen by a mode
 * fixed at construction. Mode 0 switches a LandingView's section and action rows between side by
 * side and stacked. Mode 1 sizes the activity's page view. Any other mode sets a
 * ViewportScrollView's viewport limit from a second view's height. Modes 0 and 1 compare the new
 * width with a threshold scaled by font size, and rebuild params only when the wide or narrow
 * outcome flips; mode 0 keeps that outcome in the LandingView and mode 1 in a shared Ref.
 */
package app.ui

import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import com.valvitix.direct.R
import dev.valvitix.prototype.MainActivity
import kotlin.jvm.internal.Ref

/**
 * Target and callback are kept untyped and cast back in each mode; a pair that does not fit the
 * mode throws ClassCastException on the first layout.
 */
class LayoutChangeListener2 private constructor(
    private val mode: Int,
    private val target: Any,
    private val callback: KeyEvent.Callback
) : View.OnLayoutChangeListener {

    constructor(
        view: ScrollView,
        callback: KeyEvent.Callback,
        mode: Int
    ) : this(mode, view, callback)

    /**
     * Fixes mode 1 and uses the ref to remember the last outcome; the activity can serve as the
     * KeyEvent.Callback because every Activity implements that interface.
     */
    constructor(
        activity: MainActivity,
        ref: Ref.ObjectRef<Boolean?>
    ) : this(1, ref, activity)

    override fun onLayoutChange(
        view: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        when (mode) {

            0 -> {
                // Lays the section and action buttons out side by side when there is enough width, stacked otherwise
                val landingView0 = target as LandingView
                val activity0 = callback as MainActivity
                val content = landingView0.content
                val map0 = landingView0.sectionButtons
                val width = (right - left - content.paddingLeft
                    - content.paddingRight).toFloat()
                val width2 = DialogViews.dpToPx(activity0, 600).toFloat()
                val a2 = landingView0.resources
                    .configuration.fontScale
                // Font scale only raises the threshold. At 0.85 the factor stays 1.0; at 1.3 the
                // rows need 1.3 times the dpToPx(600) width to go wide, so larger text falls back
                // to stacking sooner.
                val wide = width >= width2 * (if (a2 < 1.0f) 1.0f else a2)
                val orientation = if (wide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                // Rebuilding only on a flip matters because assigning layoutParams requests
                // another layout, which would run this listener again on every pass.
                if (landingView0.lastEmptyState != wide) {
                    landingView0.lastEmptyState = wide
                    landingView0.sectionList.orientation = orientation

                    for ((key, b2) in map0) {
                        val iconRes = when (key) {
                            "live" -> R.drawable.ic_section_tv
                            "movie" -> R.drawable.ic_section_movies
                            else -> R.drawable.ic_section_series
                        }
                        landingView0.applyIcon(b2, iconRes, wide)
                        b2.gravity = if (wide) Gravity.CENTER else (Gravity.START or Gravity.CENTER_VERTICAL)
                        b2.minHeight = DialogViews.dpToPx(activity0, if (wide) 168 else 80)
                        b2.compoundDrawablePadding = DialogViews.dpToPx(activity0, 16)
                        // When wide, width 0 with weight 1 splits the row equally among the
                        // buttons; when stacked, each button fills the width and has no weight.
                        val params = LinearLayout.LayoutParams(
                            if (wide) 0 else ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            if (wide) 1.0f else 0.0f
                        )
                        if (wide) {
                            // Every button except the last in map order gets the gap: 16 dp at the
                            // end in a row, or 8 dp below in a column. An empty map never enters
                            // the loop, so last() is never called on it.
                            if (b2 !== map0.values.last())
                                params.marginEnd = DialogViews.dpToPx(activity0, 16)
                        } else {
                            if (b2 !== map0.values.last())
                                params.bottomMargin = DialogViews.dpToPx(activity0, 8)
                        }
                        b2.layoutParams = params
                    }

                    landingView0.actionRow.orientation = orientation

                    listOf(landingView0.settingsButton, landingView0.changeButton, landingView0.updateButton)
                        .forEachIndexed { i0, b3 ->
                            val params = LinearLayout.LayoutParams(
                                if (wide) 0 else ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                if (wide) 1.0f else 0.0f
                            )
                            // Indices 0 and 1 get the 8 dp gap; the update button comes last and
                            // gets none.
                            if (wide && i0 < 2) params.marginEnd = DialogViews.dpToPx(activity0, 8)
                            else if (!wide && i0 < 2) params.bottomMargin = DialogViews.dpToPx(activity0, 8)
                            b3.layoutParams = params
                        }
                }
                return
            }

            1 -> {
                // Lets the page view keep its natural width on wide headers and stretch on narrow ones
                val activity1 = callback as MainActivity
                @Suppress("UNCHECKED_CAST")
                val ref = target as Ref.ObjectRef<Boolean?>
                val width2 = DialogViews.dpToPx(activity1, 480).toFloat()
                val a5 = activity1.resources
                    .configuration.fontScale
                // Unlike mode 0, this uses the whole width with no padding subtracted, against 480
                // scaled the same way. A null ref never equals the computed Boolean, so the first
                // layout always applies params.
                val b5 = (right - left).toFloat() >= width2 * (if (a5 < 1.0f) 1.0f else a5)
                if (ref.element != b5) {
                    ref.element = b5
                    val page = activity1.page
                    val params2 = LinearLayout.LayoutParams(
                        if (b5) ViewGroup.LayoutParams.WRAP_CONTENT else 0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        if (b5) 0.0f else 1.0f
                    )
                    params2.marginEnd = DialogViews.dpToPx(activity1, 8)
                    page.layoutParams = params2
                }
                return
            }

            else -> {
                // Limits the scroll viewport to 30% of the time axis' inner height
                val scrollView0 = target as ViewportScrollView
                val timeAxisView0 = callback as View
                // Example: a height of 1000 with paddings of 20 and 30 leaves 950, which gives a
                // limit of 285 after toInt truncates. This runs on every layout change with no
                // guard.
                val ht = timeAxisView0.height -
                    timeAxisView0.paddingTop - timeAxisView0.paddingBottom
                scrollView0.viewportLimit = (ht * 0.3f).toInt()
                return
            }
        }
    }
}
