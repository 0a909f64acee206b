/*
 * Defines the drawing primitives an implementation must supply, plus default helpers built only on
 * them: rect draws four one-pixel fills, and text and icon feed per-pixel bit tests into pixels.
 */
package com.jaltarel.zodiac.ui

interface Gfx {
    fun fill(x: Int, y: Int, w: Int, h: Int, c: Int)
    fun line(x1: Float, y1: Float, x2: Float, y2: Float, c: Int, width: Float = 1f)
    fun ellipse(cx: Float, cy: Float, rx: Float, ry: Float, c: Int, width: Float = 1f)
    fun fillEllipse(cx: Float, cy: Float, rx: Float, ry: Float, c: Int)
    fun pixels(x: Int, y: Int, w: Int, h: Int, fg: Int, bg: Int?, bit: (px: Int, py: Int) -> Boolean)

    fun rect(x: Int, y: Int, w: Int, h: Int, c: Int) {
        fill(x, y, w, 1, c); fill(x, y + h - 1, w, 1, c)
        fill(x, y, 1, h, c); fill(x + w - 1, y, 1, h, c)
    }

    /** Bitmap-font text, each 8-pixel glyph stretched along X by scaleX. */
    fun text(x: Int, y: Int, s: String, f: BitmapFont, fg: Int, bg: Int? = null, scaleX: Int = 1) {
        val cw = scaleX * 8
        for (i in s.indices) {
            val glyph = f.glyph(s[i])
            // Each glyph cell is cw wide, and px / scaleX maps a stretched column back to its
            // source bit, e.g. with scaleX 2, columns 4 and 5 both read the third bit from the
            // MSB.
            pixels(x + i * cw, y, cw, f.height, fg, bg) { px, py ->
                (f.bits(glyph, py) shr (7 - px / scaleX)) and 1 == 1
            }
        }
    }

    /** 1-bit icon at fixed size. */
    fun icon(x: Int, y: Int, ic: Icon?, fg: Int, bg: Int? = null) {
        if (ic == null) return
        pixels(x, y, ic.w, ic.h, fg, bg) { px, py -> ic.px(px, py) }
    }
}
