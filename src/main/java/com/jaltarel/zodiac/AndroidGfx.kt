package com.jaltarel.zodiac

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.jaltarel.zodiac.ui.Gfx
import kotlin.math.roundToInt

/** Renders the engine's pixel-space scene onto an Android [Canvas], scaled by [scaleX]/[scaleY]. */
class AndroidGfx(
    private val canvas: Canvas,
    private val scaleX: Float,
    private val scaleY: Float,
) : Gfx {

    private val fillPaint = Paint().apply { isAntiAlias = false; style = Paint.Style.FILL }
    private val strokePaint = Paint().apply {
        isAntiAlias = true; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    // Anti-aliased fill for vector shapes (filled ellipses).
    private val vecFill = Paint().apply { isAntiAlias = true; style = Paint.Style.FILL }

    /**
     * Strokes scale with the smaller axis. At 3×2 a width of 1 is 1.6 device pixels.
     */
    private val lineWidth = 0.8f * minOf(scaleX, scaleY)

    /**
     * Rounds to whole device pixels so neighbouring cells share one edge: at scale 2.5, x=3 maps
     * to 8 whether it is a start or an end.
     */
    private fun px(x: Int): Float = (x * scaleX).roundToInt().toFloat()
    private fun py(y: Int): Float = (y * scaleY).roundToInt().toFloat()

    override fun fill(x: Int, y: Int, w: Int, h: Int, color: Int) {
        fillPaint.color = color
        // The right and bottom edges come from px(x + w), not px(x) + w * scale, so rects that
        // touch in engine space touch on screen with no gap.
        canvas.drawRect(px(x), py(y), px(x + w), py(y + h), fillPaint)
    }

    override fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, width: Float) {
        strokePaint.color = color
        strokePaint.strokeWidth = lineWidth * width
        // Pixel-centre (+.5) coordinates.
        canvas.drawLine((x1 + .5f) * scaleX, (y1 + .5f) * scaleY, (x2 + .5f) * scaleX, (y2 + .5f) * scaleY, strokePaint)
    }

    override fun ellipse(cx: Float, cy: Float, rx: Float, ry: Float, color: Int, width: Float) {
        strokePaint.color = color
        strokePaint.strokeWidth = lineWidth * width
        rf.set(((cx - rx) + .5f) * scaleX, ((cy - ry) + .5f) * scaleY, ((cx + rx) + .5f) * scaleX, ((cy + ry) + .5f) * scaleY)
        canvas.drawOval(rf, strokePaint)
    }

    override fun fillEllipse(cx: Float, cy: Float, rx: Float, ry: Float, color: Int) {
        vecFill.color = color
        rf.set(((cx - rx) + .5f) * scaleX, ((cy - ry) + .5f) * scaleY, ((cx + rx) + .5f) * scaleX, ((cy + ry) + .5f) * scaleY)
        canvas.drawOval(rf, vecFill)
    }

    /**
     * Reused by both ellipse calls, so neither allocates a RectF.
     */
    private val rf = RectF()

    override fun pixels(x: Int, y: Int, w: Int, h: Int, fg: Int, bg: Int?, bit: (Int, Int) -> Boolean) {
        // Row-coalesced fills: one rect per horizontal run of `fg` pixels, edges snapped so each
        // scaled pixel abuts the next exactly (no seams). `bg` is filled as one plain rect.
        if (bg != null) fill(x, y, w, h, bg)
        // Must follow the bg fill, because fill() reuses fillPaint and leaves it set to bg.
        fillPaint.color = fg
        for (j in 0 until h) {
            var i = 0
            while (i < w) {
                if (bit(i, j)) {
                    val s = i
                    // Stops at the first clear bit or at w, so i ends one past the run.
                    while (i < w && bit(i, j)) i++
                    canvas.drawRect(px(x + s), py(y + j), px(x + i), py(y + j + 1), fillPaint)
                } else i++
            }
        }
    }
}
