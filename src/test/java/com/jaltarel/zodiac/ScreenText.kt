package com.jaltarel.zodiac

import com.jaltarel.zodiac.ui.App
import com.jaltarel.zodiac.ui.BitmapFont
import com.jaltarel.zodiac.ui.Gfx

/** Reads back the text that the classic app draws, by matching each drawn cell with the glyphs
 *  of its fonts. */
class ScreenText(app: App) : Gfx {
    private class Cell(val x: Int, val y: Int, val w: Int, val c: Char)
    private val cells = mutableListOf<Cell>()
    private val glyphs = HashMap<String, Char>()

    init {
        val a = app.assets
        for ((f, rows, w) in listOf(Triple(a.b14, 12, 8), Triple(a.z8, 8, 7), Triple(a.s6, 6, 6), Triple(a.b14, 14, 8)))
            for (c in '!'..'~') {
                val k = key(w, rows) { x, y -> (f.bits(f.glyph(c), y) shr (7 - x)) and 1 == 1 }
                if ('1' in k.substringAfterLast('/')) glyphs.putIfAbsent(k, c)   // blank cells read as gaps
            }
        app.draw(this)
    }

    private fun key(w: Int, h: Int, bit: (Int, Int) -> Boolean) =
        "$w/$h/" + (0 until h).joinToString(",") { y -> (0 until minOf(w, 8)).joinToString("") { x -> if (bit(x, y)) "1" else "0" } }

    override fun pixels(x: Int, y: Int, w: Int, h: Int, fg: Int, bg: Int?, bit: (px: Int, py: Int) -> Boolean) {
        glyphs[key(w, h, bit)]?.let { cells += Cell(x, y, w, it) }
    }

    /** What a fill covers is hidden. */
    override fun fill(x: Int, y: Int, w: Int, h: Int, c: Int) {
        if (w > 1 && h > 1) cells.removeAll { it.x >= x && it.x < x + w && it.y >= y && it.y < y + h }
    }
    override fun line(x1: Float, y1: Float, x2: Float, y2: Float, c: Int, width: Float) {}
    override fun ellipse(cx: Float, cy: Float, rx: Float, ry: Float, c: Int, width: Float) {}
    override fun fillEllipse(cx: Float, cy: Float, rx: Float, ry: Float, c: Int) {}

    /** The lines of text on the screen, top to bottom; a gap between two cells reads as a space. */
    val lines: List<String> = cells.groupBy { it.y }.toSortedMap().values.map { row ->
        val sb = StringBuilder(); var end = -1
        for (c in row.sortedBy { it.x }) { if (end >= 0 && c.x > end) sb.append(' '); sb.append(c.c); end = c.x + c.w }
        sb.toString()
    }
    override fun toString() = lines.joinToString("\n")
}
