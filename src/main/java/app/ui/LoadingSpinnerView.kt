/*
 * A FrameLayout that shows the brand icon centred at a fixed size and pulses it with an endlessly
 * repeating scale animation. Attaching and both kinds of visibility change route through
 * updateAnimationState, which starts the animator or cancels it. Cancelling restores the icon's
 * normal size. Detaching always cancels it. The icon is exposed to accessibility services, with a
 * loading description, only when announce is true.
 */
package app.ui

import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.valvitix.direct.R

class LoadingSpinnerView(
    context: Context, 
    sizeDp: Int, 
    announce: Boolean
) : FrameLayout(context) {
    val icon: ImageView = ImageView(context).apply {
        setImageResource(R.drawable.ic_grn_brand)
        scaleType = ImageView.ScaleType.FIT_CENTER
        // Without announce, the icon is hidden from screen readers entirely rather than read out
        // without a description.
        importantForAccessibility = if (announce) IMPORTANT_FOR_ACCESSIBILITY_YES else IMPORTANT_FOR_ACCESSIBILITY_NO
        if (announce) {
            contentDescription = context.getString(R.string.startup_loading_accessibility)
        }
    }
    /**
     * The same keyframe timing drives scaleX and scaleY, so the icon grows uniformly. Each cycle
     * lasts 2800 ms. The overall interpolator is linear, so the shape of each pulse comes from the
     * per-keyframe interpolators.
     */
    val pulseAnimator: ObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(
        icon,
        createPulseHolder(View.SCALE_X.name),
        createPulseHolder(View.SCALE_Y.name)
    ).apply {
        duration = 2800L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
    }

    init {
        // sizeDp is converted to pixels for both width and height, so the icon area is always
        // square.
        val sizePx = DialogViews.dpToPx(context, sizeDp)
        addView(icon, LayoutParams(sizePx, sizePx, Gravity.CENTER))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateAnimationState()
    }

    override fun onDetachedFromWindow() {
        // Cancelling here stops an infinite animator from running on a view that is no longer in a
        // window.
        pulseAnimator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // The guard matters because onVisibilityChanged can fire before attachment, when the
        // animator must not start.
        if (isAttachedToWindow) {
            updateAnimationState()
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (isAttachedToWindow) {
            updateAnimationState()
        }
    }

    fun updateAnimationState() {
        // Animate only while visible and when system animations are enabled
        val shouldAnimate = isShown && windowVisibility == View.VISIBLE &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled())
        // The isStarted checks make repeated calls harmless: a running pulse is not restarted, and
        // an idle one is not cancelled again.
        if (shouldAnimate && !pulseAnimator.isStarted) {
            pulseAnimator.start()
        }
        if (!shouldAnimate && pulseAnimator.isStarted) {
            pulseAnimator.cancel()
            // cancel leaves the icon at whatever scale it had reached, so it is reset to its
            // natural size.
            icon.scaleX = 1.0f
            icon.scaleY = 1.0f
        }
    }

    companion object {
        @JvmStatic
        fun createPulseHolder(propertyName: String): PropertyValuesHolder {
            // Two beats per cycle: up to 1.09 at 19% and back at 34%, then a smaller 1.045 at 46%
            // and back at 62%. The icon then holds still for the remaining 38%, about 1064 ms of
            // the 2800 ms cycle.
            val keyframes = arrayOf(
                Keyframe.ofFloat(0.0f, 1.0f),
                Keyframe.ofFloat(0.19f, 1.09f),
                Keyframe.ofFloat(0.34f, 1.0f),
                Keyframe.ofFloat(0.46f, 1.045f),
                Keyframe.ofFloat(0.62f, 1.0f),
                Keyframe.ofFloat(1.0f, 1.0f)
            )
            keyframes.forEach { it.interpolator = AccelerateDecelerateInterpolator() }
            return PropertyValuesHolder.ofKeyframe(propertyName, *keyframes)
        }
    }
}
