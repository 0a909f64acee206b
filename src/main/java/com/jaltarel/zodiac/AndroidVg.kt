package com.jaltarel.zodiac

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import com.jaltarel.zodiac.modern.Vg

/** Android [Vg] backend for the shared Report composer, drawn onto a PdfDocument page canvas. */
class AndroidVg(private val canvas: Canvas, private val symbols: Typeface) : Vg {
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val path = Path()
    private val rect = RectF()

    /**
     * Returns the one shared Paint, so it is only valid until the next call. Width 2 dashes as 8
     * on, 6 off.
     */
    private fun stroked(color: Int, w: Float, dashed: Boolean = false) = stroke.apply {
        this.color = color; strokeWidth = w
        // Reset to null every time, so a dashed line never dashes a later circle or rect.
        pathEffect = if (dashed) DashPathEffect(floatArrayOf(w * 4f, w * 3f), 0f) else null
    }

    private fun filled(color: Int) = fill.apply { this.color = color }

    /**
     * textWidth uses the same paint setup, so measured widths match the drawn size and typeface.
     */
    private fun textPaint(size: Float, font: Vg.Font) = text.apply {
        textSize = size
        typeface = when (font) {
            Vg.Font.SYMBOL -> symbols
            Vg.Font.BOLD -> Typeface.DEFAULT_BOLD
            Vg.Font.SANS -> Typeface.DEFAULT
        }
    }

    override fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, width: Float, dashed: Boolean) =
        canvas.drawLine(x1, y1, x2, y2, stroked(color, width, dashed))

    override fun circle(cx: Float, cy: Float, r: Float, color: Int, width: Float) =
        canvas.drawCircle(cx, cy, r, stroked(color, width))

    override fun fillCircle(cx: Float, cy: Float, r: Float, color: Int) =
        canvas.drawCircle(cx, cy, r, filled(color))

    override fun fillRect(x: Float, y: Float, w: Float, h: Float, color: Int) =
        canvas.drawRect(x, y, x + w, y + h, filled(color))

    override fun rect(x: Float, y: Float, w: Float, h: Float, color: Int, width: Float) =
        canvas.drawRect(x, y, x + w, y + h, stroked(color, width))

    override fun band(cx: Float, cy: Float, r1: Float, r2: Float, start: Float, sweep: Float, color: Int) {
        // [start]/[sweep] are radians; Android arcs are degrees.
        val s = Math.toDegrees(start.toDouble()).toFloat()
        val sw = Math.toDegrees(sweep.toDouble()).toFloat()
        path.reset()
        // The outer arc starts a new contour (forceMoveTo) from s through s+sw.
        rect.set(cx - r2, cy - r2, cx + r2, cy + r2); path.arcTo(rect, s, sw, true)
        // The inner arc runs backwards from s+sw to s and joins the outer end with a straight
        // edge. close() then seals the annular sector.
        rect.set(cx - r1, cy - r1, cx + r1, cy + r1); path.arcTo(rect, s + sw, -sw)
        path.close()
        canvas.drawPath(path, filled(color))
    }

    override fun polygon(xs: FloatArray, ys: FloatArray, color: Int, fill: Boolean, width: Float) {
        path.reset()
        // xs must be non-empty, and ys at least as long as xs.
        path.moveTo(xs[0], ys[0])
        for (i in 1 until xs.size) path.lineTo(xs[i], ys[i])
        path.close()
        canvas.drawPath(path, if (fill) filled(color) else stroked(color, width))
    }

    override fun text(s: String, x: Float, y: Float, size: Float, color: Int, align: Int, font: Vg.Font) {
        val p = textPaint(size, font).apply {
            this.color = color
            // -1 = left, 0 = centre, anything else = right
            textAlign = when (align) {
                -1 -> Paint.Align.LEFT
                0 -> Paint.Align.CENTER
                else -> Paint.Align.RIGHT
            }
        }
        val fm = p.fontMetrics
        // Ascent is negative and descent positive. With ascent -10 and descent 3, the baseline
        // moves to y+3.5, centring the glyph box on y.
        canvas.drawText(s, x, y - (fm.ascent + fm.descent) / 2f, p) // center baseline on y
    }

    override fun textWidth(s: String, size: Float, font: Vg.Font) =
        textPaint(size, font).measureText(s)
}
