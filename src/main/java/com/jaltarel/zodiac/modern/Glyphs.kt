package com.jaltarel.zodiac.modern

/** Zodiac sign / planet / aspect glyphs (drawn with the symbol font) and names in English. */
object Glyphs {

    val PLANET_NAMES = listOf(
        "Sun", "Moon", "Mercury", "Venus", "Mars", "Jupiter",
        "Saturn", "Uranus", "Neptune", "Pluto", "Node"
    )
    val SIGN_NAMES = listOf(
        "Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo",
        "Libra", "Scorpio", "Sagittarius", "Capricorn", "Aquarius", "Pisces"
    )
    val ELEMENT_NAMES = listOf("Fire", "Earth", "Air", "Water")
    val MODE_NAMES = listOf("Cardinal", "Fixed", "Mutable")
    val POINT_NAMES = listOf("Fortune", "Sickness", "Love", "Knowledge", "Travel", "Art")

    /**
     * Keys are the aspect codes 3..8 that Report checks before drawing.
     */
    val ASPECT_NAMES = mapOf(
        3 to "Conjunction", 4 to "Sextile", 5 to "Square",
        6 to "Trine", 7 to "Quincunx", 8 to "Opposition"
    )
    /**
     * Exact aspect angle in degrees for each code.
     */
    val ASPECT_ANGLES = mapOf(3 to 0, 4 to 60, 5 to 90, 6 to 120, 7 to 150, 8 to 180)

    // Zodiac sign glyphs are consecutive from U+2648 (Aries).
    fun sign(vg: Vg, s: Int, x: Float, y: Float, size: Float, color: Int) {
        // Only s in 0..11 yields a sign glyph.
        vg.text((s + 0x2648).toChar().toString(), x, y, size, color, 0, Vg.Font.SYMBOL)
    }

    /**
     * Indexed like PLANET_NAMES; index 0 stays empty because the Sun is drawn as a shape.
     */
    private val PLANET = arrayOf(
        "", "\u263D", "\u263F", "\u2640", "\u2642", "\u2643",
        "\u2644", "\u2645", "\u2646", "\u2647", "\u260A"
    )

    /** The Sun is drawn as a circle with a dot; the other bodies use the symbol font. */
    fun planet(vg: Vg, p: Int, x: Float, y: Float, size: Float, color: Int) {
        if (p == 0) {
            vg.circle(x, y, size * 0.36f, color, size * 0.075f)
            vg.fillCircle(x, y, size * 0.07f, color)
        } else {
            vg.text(PLANET[p], x, y, size, color, 0, Vg.Font.SYMBOL)
        }
    }

    /** Aspects drawn as text; square and trine are drawn as shapes instead. */
    private val ASPECT = mapOf(3 to "\u260C", 4 to "\u26B9", 7 to "\u26BB", 8 to "\u260D")

    fun aspect(vg: Vg, code: Int, x: Float, y: Float, size: Float, color: Int) {
        // Glyph radius and stroke width scale with size.
        val r = size * 0.32f
        val lw = size * 0.07f
        when (code) {
            5 -> vg.rect(x - r, y - r, 2 * r, 2 * r, color, lw)
            6 -> vg.polygon(
                floatArrayOf(x - 1.1f * r, x + 1.1f * r, x), floatArrayOf(y + 0.85f * r, y + 0.85f * r, y - 1.1f * r),
                color, false, lw
            )
            else -> ASPECT[code]?.let { vg.text(it, x, y, size, color, 0, Vg.Font.SYMBOL) }
        }
    }

    /** Color of an aspect code in the current theme. */
    fun aspectColor(t: Theme, code: Int) = when (code) {
        // Trine and sextile use the soft color, square and opposition the hard one; conjunction
        // and unknown codes use ink.
        6, 4 -> t.soft
        5, 8 -> t.hard
        7 -> t.minor
        else -> t.ink
    }
}
