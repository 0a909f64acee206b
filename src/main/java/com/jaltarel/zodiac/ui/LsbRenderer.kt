package com.jaltarel.zodiac.ui

import com.jaltarel.zodiac.ui.Lsb.Kind

/**
 * Renders LSB screen pages. Items are drawn in reverse document order;
 * selected boxes are drawn inverse.
 */
class LsbRenderer(
    val lsb: Lsb,
    val assets: Assets,
) {
    /**
     * Returns the font and its horizontal advance in pixels. Font numbers other than 2 and 4 fall
     * back to b14 with an 8 px advance.
     */
    fun font(n: Int): Pair<BitmapFont, Int> = when (n) {       // advance
        0 -> assets.b14 to 8
        2 -> assets.z8 to 7
        4 -> assets.s6 to 6            // 6 px advance
        else -> assets.b14 to 8
    }

    /** Draw one line of text at pixel (x,y) with font fontNo. */
    fun drawText(g: Gfx, x: Int, y: Int, s: String, fontNo: Int, fg: Int, bg: Int?,
                 invertAt: Int = -1) {
        val (f, adv) = font(fontNo)
        // The b14 font is drawn 2 px lower and clipped to 12 rows.
        val (dy, rows) = if (f === assets.b14) 2 to 12 else 0 to f.height
        var cx = x
        for ((ci, ch) in s.withIndex()) {
            val gl = f.glyph(ch)
            // The default invertAt of -1 matches no index, so no character is inverted unless a
            // cursor position is passed.
            val inv = ci == invertAt
            // Each cell is adv pixels wide. Glyph bits are read most significant bit first, so
            // with the 6 or 7 px advances the rightmost columns of the glyph byte are never drawn.
            g.pixels(cx, y + dy, adv, rows,
                fg = if (inv) (bg ?: Pal.WHITE) else fg,
                bg = if (inv) fg else bg
            ) { col, row -> col < 8 && (f.bits(gl, row) shr (7 - col)) and 1 == 1 }
            cx += adv
        }
    }

    fun draw(g: Gfx, screen: Int, c: LsbContent = object : LsbContent {}) {
        // back-to-front = reverse document order
        for (it in lsb[screen].asReversed()) drawItem(g, it, c, false)
    }

    /**
     * Only BOX items can be selected, either directly or because their radio group's current index
     * equals their radioIndex.
     */
    private fun isSelected(it: Lsb.Item, content: LsbContent): Boolean =
        it.kind == Kind.BOX && (content.selected(it) ||
            it.radio?.let { r -> content.radio(r.radioId) == it.radioIndex } == true)

    private fun drawItem(g: Gfx, it: Lsb.Item, content: LsbContent, inv0: Boolean) {
        if (content.hidden(it)) return
        // inv0 carries the inversion down from a selected parent.
        val sel = inv0 || isSelected(it, content)       // selected → inverse
        when (it.kind) {
            Kind.LINE -> Lsb.color(it.lineColor)?.let {
                    // Coordinates are inclusive, so x1 10 and x2 19 give a width of 10.
                    c -> g.fill(it.x1, it.y1, it.x2 - it.x1 + 1, it.y2 - it.y1 + 1, c)
            }
            Kind.FRAME -> {
                // A selected frame is filled black unless its bg is 0xFF.
                val fill = if (sel && it.bg != 0xFF) Pal.BLACK else Lsb.color(it.bg)
                fill?.let { c -> g.fill(it.x1, it.y1, it.x2 - it.x1 + 1, it.y2 - it.y1 + 1, c) }
                Lsb.color(it.lineColor)?.let {
                    c -> g.rect(it.x1, it.y1, it.x2 - it.x1 + 1, it.y2 - it.y1 + 1, c)
                }
            }
            Kind.TEXT -> {
                val fg = when {
                    sel -> Pal.WHITE                    // inverse
                    it.fg != 0 -> Lsb.color(it.fg) ?: Pal.BLACK
                    else -> Pal.BLACK
                }
                // no background when selected or when fg and bg are both 0
                val bg = if (sel || (it.fg == 0 && it.bg == 0)) null else Lsb.color(it.bg)
                drawText(g, it.x1, it.y1, it.text, it.font, fg, bg)
            }
            Kind.SLOT, Kind.SLOT5 -> content.slot(it.slot, it)?.let { s ->
                drawText(g, it.x1, it.y1, s, it.font,
                    if (sel) Pal.WHITE else Lsb.color(it.fg) ?: Pal.BLACK,
                    if (sel) null else Lsb.color(it.bg))
            }
            Kind.FIELD -> content.field(it.slot, it)?.let { raw ->
                drawText(g, it.x1, it.y1, raw.padEnd(it.maxLen, '_').take(it.maxLen),
                    it.font, Lsb.color(it.fg) ?: Pal.BLACK, Lsb.color(it.bg),
                    invertAt = content.cursor(it.slot))
            }
            Kind.ICON -> content.icon(it)?.let { name ->
                g.icon(it.x1, it.y1, assets.icons[name], Lsb.color(it.fg) ?: Pal.BLACK,
                    Lsb.color(it.bg))
            }
            else -> {}
        }
        // children back-to-front; a selected item inverts its non-BOX children
        // (a BOX only those it encloses)
        for (ch in it.children.asReversed())
            drawItem(g, ch, content, sel && ch.kind != Kind.BOX && (it.kind != Kind.BOX || it.encloses(ch)))
    }

    /** Hit-test: the first FIELD under the point, else the first BOX containing it
     *  that has a command or a radio. Returns null when nothing is hit. */
    fun hit(screen: Int, x: Int, y: Int): Lsb.Item? {
        // FIELD hit areas assume 8 px per character and 14 px of height whatever the font. A field
        // at x1 100 with maxLen 10 spans x 100..180.
        val all = lsb.all(screen)
        return all.firstOrNull { it.kind == Kind.FIELD &&
            x in it.x1..it.x1 + it.maxLen * 8 && y in it.y1..it.y1 + 14 }
            ?: all.firstOrNull { it.kind == Kind.BOX && it.contains(x, y) &&
                (it.command != 0xFFFF || it.radio != null) }
    }
}
