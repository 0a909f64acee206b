/*
 * Lays out a one-page report on a fixed 595 × 842 pt page; y grows downward, with the header near
 * the top and the footer 22 pt above the bottom edge. draw is the only entry point and paints in
 * order: background, header, wheel, planet and cusp tables, aspect grid, overview and footer. Text
 * comes from Fmt, glyphs from Glyphs, and every color from one fixed theme.
 */
package com.jaltarel.zodiac.modern

import com.jaltarel.zodiac.engine.Chart

/**
 * Draws the report onto an A4 portrait page (595 × 842 pt): header, chart
 * wheel, the side-by-side tables of the planets and the house cusps, the
 * aspect grid and the overview.
 */
class Report(
    val c: Chart,
    val houseSystem: String,
    val version: Int
) {
    /**
     * Sign glyphs take their color from t.elements[s % 4], so signs four apart share a color; for
     * example, Aries (0) and Leo (4) match.
     */
    val t = Theme.DAY

    fun draw(vg: Vg) {
        // The background is painted first because Vg draws in call order and anything drawn
        // earlier would be covered.
        vg.fillRect(0f, 0f, W, H, 0xFFFFFFFF.toInt())

        // Header: name, house system, date and place
        val name = c.h.name
        vg.text(
            name.ifBlank { "Birth Horoscope" },
            36f, 46f, 20f, t.ink, -1, Vg.Font.BOLD
        )
        vg.text("Birth Horoscope  ·  $houseSystem houses", 559f, 46f, 10f, t.sub, 1)
        vg.text(Fmt.dateLine(c), 36f, 68f, 10.5f, t.ink)
        vg.text(Fmt.placeLine(c), 36f, 83f, 10.5f, t.ink)
        vg.line(36f, 96f, 559f, 96f, t.line, 0.6f)

        // Chart wheel
        Wheel(t).draw(vg, c, W / 2f, 268f, 166f)

        // Planets (left) and house cusps (right)
        section(vg, "Planets", 36f, 460f)
        section(vg, "Houses", 340f, 460f)
        // Rows 0..10 cover all eleven bodies, 13 pt apart, so row 10 sits at y 608, clear of the
        // aspect section at 652. Even rows get a band from y − 6.5 to y + 6.5.
        for (i in 0..10) {
            val b = c.bodies[i]
            val y = 478f + i * 13f
            if (i % 2 == 0) vg.fillRect(36f, y - 13 / 2f, 280f, 13f, t.surface2)
            Glyphs.planet(vg, i, 45f, y, 11f, t.ink)
            vg.text(Glyphs.PLANET_NAMES[i], 56f, y, 9f, t.ink)
            val (ang, s) = Fmt.pos(b.lon)
            vg.text(ang, 148f, y, 9f, t.ink, 1) // ° ' right-aligned
            Glyphs.sign(vg, s, 158f, y, 10f, t.elements[s % 4])
            // A flag of 'R' shows "R", 'D' shows "St", and any other flag leaves the column blank.
            vg.text(if (b.flag == 'R') "R" else if (b.flag == 'D') "St" else "", 176f, y, 9f, t.hard)
            vg.text(Fmt.decl(b.decl), 246f, y, 9f, t.sub, 1)
            // house is zero-based, so 0 is shown as house 1.
            vg.text("${b.house + 1}", 306f, y, 9f, t.ink, 1)
        }
        // column headers of the planet table
        vg.text("Decl.", 246f, 466f, 7.5f, t.sub, 1)
        vg.text("House", 306f, 466f, 7.5f, t.sub, 1)

        // House cusps (right of the planet table)
        val cx = 340f
        for (i in 0..11) {
            val y = 478f + i * 13f
            if (i % 2 == 0) vg.fillRect(cx, y - 13 / 2f, 219f, 13f, t.surface2)
            // Cusps 0, 3, 6 and 9 also get their angle name.
            val label = when (i) {
                0 -> "1  AC"; 3 -> "4  IC"; 6 -> "7  DC"; 9 -> "10 MC"; else -> "${i + 1}"
            }
            vg.text(label, cx + 6f, y, 9f, t.ink)
            val (ang, s) = Fmt.pos(c.cusps[i])
            vg.text(ang, cx + 110f, y, 9f, t.ink, 1)
            Glyphs.sign(vg, s, cx + 120f, y, 10f, t.elements[s % 4])
            vg.text(Glyphs.SIGN_NAMES[s], cx + 132f, y, 9f, t.sub)
        }

        // Aspects (triangular grid; rows in order of the body table)
        section(vg, "Aspects", 36f, 652f)
        val gx = 52f       // grid start
        val bw = 12.6f     // cell width
        // Each row i has cells only for j < i, so the grid is a lower triangle and row 0 has a
        // glyph but no cells. Row i starts at y 666 + 12.6·i.
        for (i in 0..10) {
            val y0 = 666f + i * bw
            val cy = y0 + bw / 2
            Glyphs.planet(vg, i, gx - 9f, cy, 9f, t.ink)
            for (j in 0 until i) {
                val x0 = gx + j * bw
                // cell frame
                vg.rect(x0, y0, bw, bw, t.line, 0.4f)
                val a = c.aspects[i][j]
                // Codes outside 3..8 leave only the empty frame.
                if (a in 3..8) {
                    Glyphs.aspect(vg, a, x0 + bw / 2, cy, bw * 0.8f, Glyphs.aspectColor(t, a))
                }
            }
            // The glyph at column i labels that column for the rows below it; there are no rows
            // below 10, so that row has no column label.
            if (i < 10) Glyphs.planet(vg, i, gx + i * bw + bw / 2, cy, 9f, t.sub)
        }

        // Overview (right of the aspect grid)
        section(vg, "Overview", 250f, 652f)
        var y = 670f
        val cc = 250f
        // kv moves the shared y down 12.5 pt after each line, so the order of calls sets the order
        // of lines.
        fun kv(k: String, v: String, x: Float = cc) {
            vg.text(k, x, y, 8.5f, t.sub)
            vg.text(v, x + 78f, y, 8.5f, t.ink)
            y += 12.5f
        }
        kv("GMT", Fmt.hm(c.gmtMinutes))
        kv("Day (GMT)", Fmt.DAYS[c.weekday])
        kv("Sidereal time", Fmt.hm(c.sidereal.lst))
        kv("GMT sid. 0h", Fmt.hm(c.sidereal.gmst0))
        kv("Moon phase", Fmt.moonPhase(c))
        val (el, md) = c.weights
        kv("Elements", (0..3).joinToString("  ") { "${Glyphs.ELEMENT_NAMES[it]} ${el[it]}" })
        kv("Modes", (0..2).joinToString("  ") { "${Glyphs.MODE_NAMES[it]} ${md[it]}" })
        y += 4f
        vg.text("Sensitive points", cc, y, 8.5f, t.ink, -1, Vg.Font.BOLD)
        y += 13f
        // The six points fill two columns of three; for example, k = 4 goes to x 405, one row
        // (12.5 pt) below the first right-hand point.
        for (k in 0..5) {
            val col = if (k < 3) 0 else 1
            val py = y + (k % 3) * 12.5f
            val px = cc + col * 155f
            val (ang, s) = Fmt.pos(c.points[k])
            vg.text(Glyphs.POINT_NAMES[k], px, py, 8.5f, t.sub)
            vg.text(ang, px + 100f, py, 8.5f, t.ink, 1)
            Glyphs.sign(vg, s, px + 110f, py, 9.5f, t.elements[s % 4])
        }

        // Footer
        vg.line(36f, H - 34f, 559f, H - 34f, t.line, 0.5f)
        vg.text(
            "Astro Charts  version $version  ·  calculations of ZodiacSigns V1.66",
            36f, H - 22f, 7.5f, t.sub
        )
    }

    private fun section(vg: Vg, s: String, x: Float, y: Float) =
        vg.text(s, x, y, 11f, t.accent, -1, Vg.Font.BOLD)

    companion object {
        const val W = 595f // A4 width in pt
        const val H = 842f // A4 height in pt
    }
}
