package com.jaltarel.zodiac.modern

/** Minimal 2-D drawing surface used by the wheel. All coords are view pixels. */
interface Vg {
    enum class Font { SANS, BOLD, SYMBOL }

    fun fillCircle(cx: Float, cy: Float, r: Float, color: Int)
    fun circle(cx: Float, cy: Float, r: Float, color: Int, width: Float)
    /**
     * dashed defaults to false. The wheel sets it only for aspect code 7.
     */
    fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, width: Float, dashed: Boolean = false)
    /**
     * xs and ys hold the x and y of the same vertex at each index.
     */
    fun polygon(xs: FloatArray, ys: FloatArray, color: Int, fill: Boolean, width: Float)
    fun rect(x: Float, y: Float, w: Float, h: Float, color: Int, width: Float)
    fun fillRect(x: Float, y: Float, w: Float, h: Float, color: Int)
    /** Filled annular sector between radii r1..r2 from start..start+sweep (radians, y down). */
    fun band(cx: Float, cy: Float, r1: Float, r2: Float, start: Float, sweep: Float, color: Int)
    /**
     * align defaults to -1. The wheel passes 0 for every label it places on a point.
     */
    fun text(s: String, x: Float, y: Float, size: Float, color: Int, align: Int = -1, font: Font = Font.SANS)
    fun textWidth(s: String, size: Float, font: Font = Font.SANS): Float
}
