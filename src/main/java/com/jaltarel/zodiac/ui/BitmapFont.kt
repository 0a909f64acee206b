package com.jaltarel.zodiac.ui

/**
 * A fixed-height bitmap font: `height` bytes per glyph, one byte per
 * row. Characters outside the font yield empty rows.
 */
class BitmapFont(val data: ByteArray, val height: Int, val first: Int = 0) {
    val count: Int = data.size / height
    /**
     * Only the low byte counts; codes below first give negative, empty glyphs.
     */
    fun glyph(c: Char): Int = (c.code and 0xFF) - first
    fun bits(g: Int, row: Int): Int =
        if (g in 0 until count) data[g * height + row].toInt() and 0xFF else 0
}
