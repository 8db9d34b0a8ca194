/*
 * Paints a full-bounds backdrop whose look depends on its NavTarget. Every style draws a linear
 * gradient. SECTIONS and CATALOG also draw a radial glow and thin oval outlines, while HOME adds a
 * faint tinted brand logo in the bottom-right corner. The glow shader, the oval path and the logo
 * bounds are all built in onBoundsChange, so draw only replays them. Until bounds are set, the
 * path stays empty and the fill paint has no shader.
 */
package app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.appcompat.content.res.AppCompatResources
import app.ui.DialogViews.pickColor

import com.valvitix.direct.R

/** Branded backdrop for the home, sections and catalog screens. */
class StyleBackgroundDrawable(
    context: Context,
    private val style: NavTarget,
) : Drawable() {
    /**
     * 360 dp in pixels; this caps the logo's size.
     */
    private val radius = DialogViews.dpToPx(context, 360)
    /**
     * mutate() keeps the tint and alpha from changing other users of the same resource drawable.
     */
    private val logo = if (style == NavTarget.HOME) {
        AppCompatResources.getDrawable(context, R.drawable.ic_grn_brand)?.mutate()?.apply {
            setTint(0xFF91A6BF.toInt())
            alpha = 24
        }
    } else {
        null
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.style = Paint.Style.STROKE
        // At least 1 px, so the outline is never zero-width at low densities.
        strokeWidth = DialogViews.dpToPx(context, 1).coerceAtLeast(1).toFloat()
        color = pickColor(0x224C7AA5, 0x304C7AA5)
    }
    private val path = Path()

    /**
     * Both when blocks have no else branch, so each NavTarget must have its own orientation and
     * colour case here.
     */
    private val gradient = GradientDrawable(
        when (style) {
            NavTarget.HOME -> GradientDrawable.Orientation.TR_BL
            NavTarget.SECTIONS -> GradientDrawable.Orientation.TOP_BOTTOM
            NavTarget.CATALOG -> GradientDrawable.Orientation.LEFT_RIGHT
        },
        when (style) {
            NavTarget.HOME -> intArrayOf(
                pickColor(0xFFDFECFA, 0xFF182638),
                DialogViews.panelColor,
                pickColor(0xFFF9FBFE, 0xFF0B1018),
            )
            NavTarget.SECTIONS -> intArrayOf(
                pickColor(0xFFE2EEFA, 0xFF1B2A3E),
                DialogViews.panelColor,
                pickColor(0xFFF9FBFE, 0xFF101A27),
            )
            NavTarget.CATALOG -> intArrayOf(
                pickColor(0xFFE9F2FC, 0xFF0B111A),
                pickColor(0xFFF3F7FC, 0xFF101A27),
                pickColor(0xFFF9FBFE, 0xFF0C121C),
            )
        },
    )

    override fun draw(canvas: Canvas) {
        // The gradient is drawn first, underneath everything else.
        gradient.draw(canvas)
        if (style != NavTarget.HOME) {
            // The ovals reach past the bounds, so drawing is clipped to the bounds and the canvas
            // is restored afterwards.
            val state = canvas.save()
            canvas.clipRect(bounds)
            canvas.drawRect(bounds, fillPaint)
            canvas.drawPath(path, strokePaint)
            canvas.restoreToCount(state)
        }
        // The logo is drawn last, on top; it is null for every style except HOME.
        logo?.draw(canvas)
    }

    override fun onBoundsChange(bounds: Rect) {
        gradient.bounds = bounds
        // For example, a 1000x2000 bound gives min(radius, 550, 1300), so the logo is 550 px when
        // radius is larger, with a gap of 44 px from the right and bottom edges.
        val logoSize = minOf(radius, (bounds.width() * 0.55f).toInt(), (bounds.height() * 0.65f).toInt())
        val gap = (logoSize * 0.08f).toInt()
        logo?.setBounds(
            bounds.right - logoSize - gap,
            bounds.bottom - logoSize - gap,
            bounds.right - gap,
            bounds.bottom - gap,
        )
        // Empty bounds return early and keep the previous shader and path.
        if (style == NavTarget.HOME || bounds.isEmpty) {
            return
        }
        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        // The glow centre is 82% across and 14% (SECTIONS) or 4% (CATALOG) down. For a 1000x2000
        // bound at the origin, this puts it at (820, 280) or (820, 80), with a glow radius of
        // max(650, 1400) = 1400.
        val x = bounds.left + width * 0.82f
        val y = bounds.top + height * (if (style == NavTarget.SECTIONS) 0.14f else 0.04f)
        fillPaint.shader = RadialGradient(
            x,
            y,
            maxOf(width * 0.65f, height * 0.7f),
            intArrayOf(
                pickColor(0x386FA9DA, 0x70416F9F),
                pickColor(0x1277AED7, 0x182A4D73),
                0x002A4D73,
            ),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP,
        )
        // The path is reset so that repeated bound changes do not pile up ovals.
        path.reset()
        // Two concentric ovals around the glow centre.
        floatArrayOf(
            1.0f,
            1.18f,
        ).forEach { factor ->
            val rx = width * 0.48f * factor
            // For 1000x2000, the radii are 480 by 860 for factor 1.0 and 566.4 by 1014.8 for
            // factor 1.18.
            val ry = height * 0.43f * factor
            path.addOval(RectF(x - rx, y - ry, x + rx, y + ry), Path.Direction.CW)
        }
        if (style == NavTarget.CATALOG) {
            // cx and cy are the oval's top-left corner, not its centre. For 1000x2000, the oval
            // spans (-240, 1600) to (740, 2960), so only its upper-right arc falls inside the
            // clip.
            val cx = bounds.left - width * 0.24f
            val cy = bounds.top + height * 0.80f
            path.addOval(
                RectF(cx, cy, bounds.left + width * 0.74f, bounds.bottom + height * 0.48f),
                Path.Direction.CW,
            )
        }
    }

    override fun setAlpha(alpha: Int) {
        gradient.alpha = alpha
        // The logo and stroke scale from full alpha down; alpha 255 gives 24 and 48, and alpha 128
        // gives 12 and 24.
        logo?.alpha = alpha * 24 / 255
        fillPaint.alpha = alpha
        strokePaint.alpha = alpha * 48 / 255
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        gradient.colorFilter = colorFilter
        logo?.colorFilter = colorFilter
        fillPaint.colorFilter = colorFilter
        strokePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reported as translucent because the glow, outlines and logo use partly transparent colours.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
