package com.jaltarel.zodiac.ui

/** Buttons, bitmap-font text and icons. */
class Widgets(val assets: Assets) {

    /** Box with a font-8 label, black on white; inverted (white on black)
     *  while [selected]. (lx,ly): label top-left, centred by default. */
    fun button(
        g: Gfx, x: Int, y: Int, w: Int, h: Int, label: String, selected: Boolean = false,
        lx: Int = x + (w - label.length * 8) / 2, ly: Int = y + (h - 10) / 2
    ) {
        g.fill(x, y, w, h, if (selected) Pal.BLACK else Pal.WHITE)
        g.rect(x, y, w, h, Pal.BLACK)
        // Centring assumes 8 px per character, the text8 advance: "O K" in w 140 starts at x + 58,
        // and h 20 puts it at y + 5.
        text8(g, lx, ly, label, if (selected) Pal.WHITE else Pal.BLACK)
    }

    /** Box with a font-6 label, black on white / inverted while
     *  [selected]. The default label position is centred and offset by
     *  (+1,+1). */
    fun smallButton(
        g: Gfx, x: Int, y: Int, w: Int, h: Int, label: String, selected: Boolean = false,
        lx: Int = x + 1 + (w - label.length * 6) / 2, ly: Int = y + 1 + (h - 6) / 2
    ) {
        g.fill(x, y, w, h, if (selected) Pal.BLACK else Pal.WHITE)
        g.rect(x, y, w, h, Pal.BLACK)
        // Centring assumes the 6 px advance of text6.
        text6(g, lx, ly, label, if (selected) Pal.WHITE else Pal.BLACK)
    }

    /** Renders a string with the z8 font at a 7 px advance. [bg] is
     *  optional. */
    fun text7(g: Gfx, x: Int, y: Int, s: String, fg: Int, bg: Int? = null) {
        drawGlyphs(g, x, y, s, assets.z8, 7, fg, bg)
    }

    /** Renders a string with the s6 font at a 6 px advance. */
    fun text6(g: Gfx, x: Int, y: Int, s: String, fg: Int, bg: Int? = null) {
        drawGlyphs(g, x, y, s, assets.s6, 6, fg, bg)
    }

    /** Renders a string with the b14 font at an 8 px advance. */
    fun text8(g: Gfx, x: Int, y: Int, s: String, fg: Int, bg: Int? = null) {
        drawGlyphs(g, x, y, s, assets.b14, 8, fg, bg)
    }

    /**
     * Each character takes a cell step px wide, and only its first 8 columns can be lit. Text
     * width is length times step.
     */
    private fun drawGlyphs(g: Gfx, x: Int, y: Int, s: String, f: BitmapFont, step: Int, fg: Int, bg: Int?) {
        var cx = x
        for (ch in s) {
            val cell = f.glyph(ch)
            // Each glyph row is one byte, most significant bit leftmost.
            g.pixels(cx, y, step, f.height, fg, bg) { px, py ->
                px < 8 && (f.bits(cell, py) shr (7 - px)) and 1 == 1
            }
            cx += step
        }
    }

    /** Planet icon: black frame on yellow, then the planet picture in
     *  black. */
    fun planetIcon(g: Gfx, x: Int, y: Int, body: Int) {
        // The frame is drawn first so the planet picture lies over it.
        g.icon(x, y, assets.icons["rahmen"], Pal.BLACK, Pal.YELLOW)
        g.icon(x, y, assets.icons["${IconNames.PLANET[body]}v"], Pal.BLACK)
    }

    /** Sign icon: the "h" picture in dark blue, then the "v" picture in
     *  green over it. */
    fun signIcon(g: Gfx, x: Int, y: Int, sign: Int) {
        // The h picture goes first so the v picture covers it.
        g.icon(x, y, assets.icons["${IconNames.SIGN[sign]}h"], Pal.NAVY)
        g.icon(x, y, assets.icons["${IconNames.SIGN[sign]}v"], Pal.GREEN)
    }
}
