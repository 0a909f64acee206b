package com.jaltarel.zodiac.modern

import com.jaltarel.zodiac.engine.Chart
import com.jaltarel.zodiac.engine.Engine
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Geometry + drawing of the natal wheel. East (AC/Asc) is at 9 o'clock.
 *  Only the disk's background is painted. */
internal class Wheel(val t: Theme) {
    /** Selected planet, or -1. */
    var highlight = -1
    /** Second highlighted planet, or -1. */
    var highlight2 = -1
    var showAspects = true
    var lastR = 0f
    val planetX = FloatArray(Engine.BODIES)
    val planetY = FloatArray(Engine.BODIES)

    /**
     * Wheel angle 0 maps to cx - r (9 o'clock). Because y grows downward, rising angles run
     * counter-clockwise on screen.
     */
    private fun px(cx: Float, r: Float, a: Double) = cx - r * cos(a).toFloat()
    private fun py(cy: Float, r: Float, a: Double) = cy + r * sin(a).toFloat()

    fun draw(vg: Vg, c: Chart, cx: Float, cy: Float, r: Float) {
        lastR = r
        val ac = c.cusps[0]                           // East = AC
        fun ang(v: Double) = v - ac                         // longitude (rad) -> wheel angle relative to the AC

        val rOut = r
        val rZod0 = r * 0.83f          // zodiac ring inner edge (band outer)
        val rHouse = r * 0.40f         // house-number band inner edge (core start)
        val rHouseLab = r * 0.48f      // house-number band outer edge

        // Widths scale with r plus a floor, so small wheels keep visible lines. For r = 200 this
        // gives 1.3 px and 2.6 px.
        val sStroke = r * 0.004f + 0.5f     // reflines / band seams / aspects / houses
        val sMajor = r * 0.009f + 0.8f      // border ring, angle axes, planet markers

        // only the wheel disk is painted
        vg.fillCircle(cx, cy, r, t.wheelBg)

        // zodiac sign bands: 12 element-tinted annular sectors + seams
        for (i in 0 until 12) {
            val aC = ang(i * PI / 6)
            val el = i % 4                              // element index cycles every four signs
            // Vg.band measures angles as cx + r*cos, cy + r*sin, so wheel angle a becomes PI - a.
            // The sign's 30 deg span aC..aC+PI/6 therefore starts at PI - aC - PI/6 with a
            // positive sweep.
            vg.band(cx, cy, rZod0, rOut, (PI - aC - PI / 6).toFloat(), (PI / 6).toFloat(), t.band(el))
            vg.line(px(cx, rZod0, aC), py(cy, rZod0, aC), px(cx, rOut, aC), py(cy, rOut, aC), t.line, sStroke)
            // glyph at the centre of the 30 deg band
            val am = aC + PI / 12
            val ro = (r + rZod0) / 2
            Glyphs.sign(vg, i, px(cx, ro, am), py(cy, ro, am), (rOut - rZod0) * 0.62f, t.elements[el])
        }
        // degree ticks: stronger every 10 deg, weak every 5 deg, faint 1 deg
        for (d in 0 until 360) {
            val a = ang(Math.toRadians(d.toDouble()))
            // For r = 200, ticks are 7, 4.8 and 2.4 px long.
            val len = if (d % 10 == 0) r * 0.035f else if (d % 5 == 0) r * 0.024f else r * 0.012f
            vg.line(px(cx, rZod0, a), py(cy, rZod0, a), px(cx, rZod0 - len, a), py(cy, rZod0 - len, a), t.line, sStroke)
        }
        // concentric circles
        vg.circle(cx, cy, rOut, t.line, sMajor)
        vg.circle(cx, cy, rZod0, t.line, sStroke * 1.4f)
        vg.circle(cx, cy, rHouseLab, t.line, sStroke)
        vg.circle(cx, cy, rHouse, t.line, sStroke)

        // houses: cusp lines and house numbers centred in each house's span
        for (i in 0 until 12) {
            val a = ang(c.cusps[i])
            // Cusps 0, 3, 6 and 9 are the AC, IC, DC and MC.
            val axis = i == 0 || i == 3 || i == 6 || i == 9
            val w = if (axis) sMajor * 1.3f else sStroke   // angle axes drawn heavier
            vg.line(px(cx, rHouse, a), py(cy, rHouse, a), px(cx, rZod0, a), py(cy, rZod0, a), if (axis) t.ink else t.line, w)
            var span = c.cusps[(i + 1) % 12] - c.cusps[i]
            // The span wraps through 0 deg. A cusp at 350 deg followed by one at 20 deg gives -330
            // + 360 = 30 deg, so the number sits 15 deg past the cusp.
            if (span < 0) span += 2 * PI
            val am = a + span / 2
            val rm = (rHouse + rHouseLab) / 2
            vg.text("${i + 1}", px(cx, rm, am), py(cy, rm, am), (rHouseLab - rHouse) * 0.55f, t.sub, 0)
        }
        // AC / IC / DC / MC labels just beside their cusps
        val hf = r * 0.05f
        for ((h, lab) in listOf(0 to "AC", 3 to "IC", 6 to "DC", 9 to "MC")) {
            // Offsetting by 0.10 rad (about 5.7 deg) keeps the label beside the axis line rather
            // than on it.
            val am = ang(c.cusps[h]) - 0.10
            val rm = r * 0.55f   // label radius
            vg.text(lab, px(cx, rm, am), py(cy, rm, am), hf, t.ink, 0, Vg.Font.BOLD)
        }

        // wheel angles (radians) of the bodies
        val raw = DoubleArray(Engine.BODIES) { ang(c.bodies[it].lon) }

        // aspects inside the core circle (codes 4..8; code 7 dashed)
        if (showAspects) for (i in 0 until Engine.BODIES) for (j in 0 until i) {
            val a = c.aspects[i][j]
            // Codes outside 4..8 draw no line. Only j < i is read, so each pair is drawn once.
            if (a < 4 || a >= 9) continue
            if (highlight >= 0 && i != highlight && j != highlight) continue
            // with a second highlight, only the aspect between both highlighted planets
            if (highlight2 >= 0 && !(i == highlight && j == highlight2) && !(i == highlight2 && j == highlight)) continue
            vg.line(px(cx, rHouse, raw[i]), py(cy, rHouse, raw[i]), px(cx, rHouse, raw[j]), py(cy, rHouse, raw[j]),
                Glyphs.aspectColor(t, a), if (highlight >= 0) sMajor * 1.2f else sStroke * 1.6f, a == 7)
        }

        // planets, spread apart so glyphs don't overlap
        val rAlt = r * 0.715f
        // This is an angle in radians: the glyph size plus 5% as arc length on rAlt, about 0.154
        // rad (8.8 deg) for any r.
        val gap = r * 0.105f * 1.05f / rAlt
        val plA = spread(raw, gap.toDouble())
        for (i in 0 until Engine.BODIES) {
            val b = c.bodies[i]
            val sA = raw[i]; val gA = plA[i]
            // The tick and the inner dot mark the true position. Only the glyph and its label use
            // the spread angle.
            vg.line(px(cx, rZod0, sA), py(cy, rZod0, sA), px(cx, rZod0 - r * 0.05f, sA), py(cy, rZod0 - r * 0.05f, sA), t.ink, sMajor)
            vg.fillCircle(px(cx, rHouse, sA), py(cy, rHouse, sA), r * 0.011f + 0.6f, t.ink)
            val ix = px(cx, rAlt, gA); val iy = py(cy, rAlt, gA)
            planetX[i] = ix; planetY[i] = iy
            val sel = i == highlight || (i == highlight2 && highlight >= 0)
            if (sel) vg.fillCircle(ix, iy, r * 0.105f * 0.62f, t.accent)
            Glyphs.planet(vg, i, ix, iy, r * 0.105f, if (sel) t.onAccent else t.ink)
            // degree position (plus retrograde flag) under each glyph
            val dpR = rAlt - r * 0.105f * 0.95f   // right under the planet glyph
            vg.text(Fmt.degOnly(b.lon) + if (b.flag == 'R') "R" else "", px(cx, dpR, gA), py(cy, dpR, gA), r * 0.105f * 0.42f, t.sub, 0)
        }
    }

    /** Pushes sorted angles apart until neighbours are at least [minSep] apart; returns them in input order. */
    private fun spread(a: DoubleArray, minSep: Double): DoubleArray {
        val n = a.size
        val ord = (0 until n).sortedBy { Engine.norm(a[it]) }
        val out = DoubleArray(n) { Engine.norm(a[ord[it]]) }
        // It always runs exactly 300 passes, with no convergence test, so a crowded cluster may
        // still be closer than minSep.
        repeat(300) {
            for (k in 0 until n) {
                val p = (k + 1) % n
                // The pair from last back to first wraps through 2*PI.
                var gap = out[p] - out[k]; if (p == 0) gap += 2 * PI
                if (gap < minSep) {
                    // Each neighbour moves half the shortfall plus 1e-4. A gap of 0.10 against
                    // minSep 0.15 moves each by 0.0251.
                    val push = (minSep - gap) / 2 + 1e-4
                    out[k] -= push; out[p] += push
                }
            }
        }
        // ord.indexOf maps sorted slots back to input indices, which is quadratic but fine for 11
        // bodies.
        return DoubleArray(n) { out[ord.indexOf(it)] }
    }

    /** Planet index under a screen point, else -1 (called AFTER [draw] on the same geometry). */
    fun planetAt(x: Float, y: Float): Int {
        // Compares squared distances, and the nearest hit wins. Before any draw, lastR is 0, so
        // this always returns -1.
        val hit = lastR * 0.09f
        var best = hit * hit; var bi = -1
        for (i in 0 until Engine.BODIES) {
            val dx = planetX[i] - x; val dy = planetY[i] - y
            val d = dx * dx + dy * dy
            if (d < best) { best = d; bi = i }
        }
        return bi
    }
}
