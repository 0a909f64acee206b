package com.jaltarel.zodiac.ui

import com.jaltarel.zodiac.engine.Chart
import com.jaltarel.zodiac.engine.Engine
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Main screen: LSB chrome (top bar, tab strip, active page) around an optional chart wheel. */
class MainScreen(val assets: Assets, val lsb: Lsb) {
    val widgets = Widgets(assets)
    val renderer = LsbRenderer(lsb, assets)

    /** Control command numbers. */
    object Cmd {
        const val END = 107
        const val START = 108
        const val SELECTION = 109
        const val OVERVIEW = 228
        const val ASPECTS = 229
        const val LORDS = 230
        const val HOUSE = 233
        const val ASP = 232
        const val PROJ = 234
        const val BIRTH = 235
        const val OFF = 236
    }

    var tab: Tab = Tab.BIRTH
    var title = "Birth Horoscope"
    var houseSystemName = "Placidus"
    var chart: Chart? = null

    private val tabCmd = mapOf(
        Tab.OFF to Cmd.OFF, Tab.BIRTH to Cmd.BIRTH, Tab.PROJ to Cmd.PROJ,
        Tab.HOUSE to Cmd.HOUSE, Tab.ASP to Cmd.ASP,
    )

    /** Top y of each aspect grid row. */
    private val gridRowY = intArrayOf(203, 215, 229, 241, 255, 267, 281, 294, 306, 320, 332)

    fun draw(g: Gfx, topBar: Boolean = true, leftPanel: Boolean = true) {
        g.fill(0, 0, 640, 350, Pal.GRAY)
        // Static chrome at depth 22
        renderer.draw(g, 22)
        if (leftPanel) drawLeftPanel(g)
        if (topBar) drawTopBar(g) else drawTitleOnly(g)
        drawChartArea(g)
    }

    /** Top bar; the START entry is hidden while no chart is loaded. */
    fun drawTopBar(g: Gfx) {
        renderer.draw(g, 7, object : LsbContent {
            override fun hidden(item: Lsb.Item): Boolean =
                item.kind == Lsb.Kind.TEXT && item.text == "START" && chart == null
        })
        drawTitleOnly(g)
    }

    fun drawTitleOnly(g: Gfx) {
        g.fill(282, 2, 352, 22, Pal.CREAM)   // title capsule
        widgets.text8(g, 294, 8, title, Pal.BLACK)
    }

    // ---- left page panel ----
    fun drawLeftPanel(g: Gfx) {
        // With no chart, the whole panel, tab strip included, is left out.
        if (chart == null) return
        // Tab strip: the active tab's box is selected; slot 227 shows the house system.
        renderer.draw(g, 34, object : LsbContent {
            override fun slot(slot: Int, item: Lsb.Item): String? =
                if (slot == 227) houseSystemName else null
            override fun selected(box: Lsb.Item): Boolean = box.command == tabCmd[tab]
        })

        renderer.draw(g, 31)
        when (tab) {
            Tab.OFF -> renderer.draw(g, 33)
            Tab.BIRTH, Tab.PROJ -> drawPlanetTable(g)
            Tab.HOUSE -> drawHouseTable(g)
            Tab.ASP -> drawAspectGrid(g)
            else -> {}
        }
    }

    /** Row index of pixel y in a list with a 12 px pitch starting at y0. */
    private fun row(y: Int, y0: Int) = (y - y0) / 12

    /** Planet table: the depth-38 boxes are filled per row from the chart's bodies. */
    private fun drawPlanetTable(g: Gfx) {
        val c = chart
        renderer.draw(g, 38, object : LsbContent {
            override fun slot(slot: Int, item: Lsb.Item): String? {
                if (c == null) return null
                // Row is y1 - 212 over a 12 px pitch: y1 = 236 gives row 2. Integer division
                // truncates toward zero, so boxes up to 11 px above 212 also land on row 0.
                val b = c.bodies.getOrNull(row(item.y1, 212)) ?: return null
                // The column is identified by the box's x position.
                return when (item.x1) {
                    in 25..40 -> Engine.formatAngle(b.lon).first                          // degrees in sign
                    in 95..105 -> if (b.flag == 'R') "R" else ""                          // retrograde flag
                    in 110..125 -> {                                                      // declination: degrees:minutes + n/s
                        // decl is in arc-minutes: -125 shows as "02:05s".
                        val d = abs(b.decl)
                        "%02d:%02d%s".format(java.util.Locale.US, d / 60, d % 60, if (b.decl < 0) "s" else "n")
                    }
                    else -> "%2d".format(java.util.Locale.US, b.house + 1)                // house number
                }
            }

            override fun icon(item: Lsb.Item): String? {
                // Only the sign-glyph column at x 70..80 is replaced; every other box keeps its
                // own icon.
                if (item.x1 !in 70..80) return item.icon
                if (c == null) return null
                // The +2 places each icon box, which sits slightly above its text, on the same row
                // as the text slots.
                val b = c.bodies.getOrNull(row(item.y1 + 2, 212)) ?: return null
                val (_, signIdx) = Engine.formatAngle(b.lon)   // sign-glyph cell → sign icon
                // Keeps the box's "h" or "v" orientation suffix on the sign icon.
                return "${IconNames.SIGN[signIdx]}${if (item.icon.endsWith("h")) "h" else "v"}"
            }
        })
    }

    /** House cusp table (12 px rows from y=198). */
    private fun drawHouseTable(g: Gfx) {
        val c = chart
        renderer.draw(g, 40, object : LsbContent {
            override fun slot(slot: Int, item: Lsb.Item): String? {
                if (c == null) return null
                val cusp = c.cusps.getOrNull(row(item.y1, 198)) ?: return null
                return Engine.formatAngle(cusp).first   // degrees in sign
            }

            override fun icon(item: Lsb.Item): String? {
                if (c == null) return null
                val cusp = c.cusps.getOrNull(row(item.y1 + 2, 198)) ?: return null
                val (_, signIdx) = Engine.formatAngle(cusp)
                return "${IconNames.SIGN[signIdx]}${if (item.icon.endsWith("h")) "h" else "v"}"
            }
        })
    }

    // ---- aspect grid ----

    /** Empty aspect grid plus one icon per aspect in the lower triangle. */
    private fun drawAspectGrid(g: Gfx) {
        renderer.draw(g, 21)
        renderer.draw(g, 23)
        val c = chart ?: return
        // Icon name prefixes by aspect code; codes 3..8 have icons.
        val aspectKeys = arrayOf("", "", "", "kon", "sxt", "qua", "tri", "qkx", "opp")
        // Only j < i is read, so each body pair is drawn once.
        for (i in 0 until Engine.BODIES) for (j in 0 until i) {
            val asp = c.aspects[i][j]
            // This check also keeps aspectKeys from being indexed past 8.
            if (asp !in 3..8) continue
            val icon = assets.icons["${aspectKeys[asp]}h"] ?: continue
            // Right-aligns the icon to the column edge: column 2 ends at x 66.
            val x = j * 15 + 36 - icon.w
            val y = gridRowY[i] + 3
            g.icon(x, y, icon, Lsb.color(8)!!, Lsb.color(9))
        }
    }

    // ---- chart area ----
    fun drawChartArea(g: Gfx) {
        g.fill(639, 0, 1, 350, Pal.BLACK)
        g.rect(200, 29, 437, 317, Pal.BLACK)
        val c = chart ?: return
        drawWheel(g, c)
    }

    /** Dotted line: one pixel about every 3 px from (ax, ay) to (bx, by), both ends included. */
    private fun dotted(g: Gfx, ax: Float, ay: Float, bx: Float, by: Float) {
        val dx = bx - ax
        val dy = by - ay
        // One step per 3 px of length, so a 30 px line gives 10 steps and 11 dots.
        val steps = (Math.hypot(dx.toDouble(), dy.toDouble()).toFloat() / 3f).toInt()
        if (steps < 0) return
        repeat(steps + 1) { k ->
            val t = if (steps == 0) 0f else k.toFloat() / steps
            g.fill(Math.round(ax + dx * t), Math.round(ay + dy * t), 1, 1, Pal.BLACK)
        }
    }

    /** Nudges the label angles apart until neighbours are at least minSep apart
     *  (at most 200 passes). Units are radians. */
    private fun spread(angles: DoubleArray, minSep: Double): DoubleArray {
        val n = angles.size
        // sorted by the angle modulo 2π, in micro-radians
        val order = (0 until n).sortedBy { Math.floorMod((angles[it] * 1e6).toLong(), 6283185L) }
        val a = DoubleArray(n) { Engine.norm(angles[order[it]]) }
        repeat(200) {
            var moved = false
            for (i in 0 until n) {
                val j = (i + 1) % n
                var d = a[j] - a[i]
                // The gap from the last label round to the first wraps past zero, so a full turn
                // is added.
                if (j == 0) d += 2 * Math.PI
                if (d < minSep) {
                    // Each neighbour moves half the shortfall, plus 0.0001 rad so the gap ends
                    // just above minSep. For example, with d = 5° and minSep = 7°, each label
                    // moves 1° outward.
                    val off = (minSep - d) / 2 + 0.0001
                    a[i] -= off; a[j] += off; moved = true
                }
            }
            // Results are mapped back to input order: output k is the sorted slot that held input
            // k. The angles are not re-normalised, so they may fall below 0 or above 2π.
            if (!moved) return DoubleArray(n) { a[order.indexOf(it)] }
        }
        return DoubleArray(n) { a[order.indexOf(it)] }
    }

    /** Chart point: (radius, angle relative to the ASC in radians) -> screen. */
    private fun point(r: Float, ang: Double, scale: Float = 1f): Pair<Float, Float> {
        val x = cx - r * cos(ang).toFloat() * scale
        // The vertical radius is divided by 1.375 to flatten the wheel; 217 becomes about 158,
        // matching the outer ellipse. Angle 0 (the ASC) lies left of centre, and growing angles
        // run down and round anticlockwise.
        val y = cy + (r / 1.375f) * sin(ang).toFloat() * scale
        return x to y
    }

    /** Wheel center. */
    val cx = 418f
    val cy = 187f

    /** Angle relative to the ASC. */
    private fun rel(asc: Double, lon: Double) = lon - asc

    fun drawWheel(g: Gfx, c: Chart) {
        // cusps[0] is the ASC; every angle is taken relative to it.
        val asc = c.cusps[0]

        // Zodiac ring
        g.ellipse(cx, cy, 217f, 158f, Pal.BLACK)   // outer ring
        g.ellipse(cx, cy, 187f, 136f, Pal.BLACK)   // sign band inner
        g.ellipse(cx, cy, 179f, 130f, Pal.BLACK)   // house band outer
        // Sign divider lines, and sign glyphs at the sign midangle; glyph top-left = center - (8, 6)
        for (s in 0 until 12) {
            val a = rel(asc, s * Math.PI / 6)
            val (x1, y1) = point(187f, a); val (x2, y2) = point(217f, a)
            g.line(x1, y1, x2, y2, Pal.BLACK)
            // A sign is 30°, so adding π/12 (15°) puts the glyph at the sign's middle.
            val (x, y) = point(202f, a + Math.PI / 12)
            widgets.signIcon(g, Math.round(x - 8), Math.round(y - 6), s)
        }
        // House cusp lines
        for (i in 0 until 12) {
            val a = rel(asc, c.cusps[i])
            val (x1, y1) = point(187f, a); val (x2, y2) = point(10f, a)
            // Lines start at the hub radius of 10.
            g.line(x2, y2, x1, y1, Pal.BLACK)
        }
        // Center hub
        g.fillEllipse(cx, cy, 10f, 8f, Pal.GRAY)
        g.ellipse(cx, cy, 10f, 8f, Pal.BLACK)
        // House numbers: filled ellipse plus number icon, 3° past each cusp
        for (i in 0 until 12) {
            val a = Math.toRadians(3.0) + rel(asc, c.cusps[i])
            val (x, y) = point(169f, a)
            g.fillEllipse(x, y, 8f, 6f, Pal.NAVY)
            val left = Math.round(x - 8)
            val top = Math.round(y - 6)
            g.icon(left, top, assets.icons["h${i + 1}"], Pal.GREEN)
        }

        // Planets: glyph at the spread label angle, dotted leader to the true position
        val bodyAngle = DoubleArray(Engine.BODIES) { rel(asc, c.bodies[it].lon) }
        // Glyphs are kept at least 7° apart before drawing.
        val labelAngle = spread(bodyAngle, Math.toRadians(7.0))
        for (i in 0 until Engine.BODIES) {
            val (lx, ly) = point(156f, labelAngle[i])
            val (sx, sy) = point(178f, bodyAngle[i])
            val (ex, ey) = point(166f, labelAngle[i])
            // The leader runs from the true position near the house band to just outside the
            // glyph.
            dotted(g, sx, sy, ex, ey)
            widgets.planetIcon(g, Math.round(lx - 8), Math.round(ly - 6), i)
        }

        renderer.draw(g, 54)
        // Moon phase: Moon-Sun elongation in 14 steps
        val phase = Math.floorMod(Math.round(Math.toDegrees(c.bodies[1].lon - c.bodies[0].lon) / 360.0 * 14).toInt(), 14)
        g.rect(574, 315, 18, 14, Pal.BLACK)
        g.icon(575, 316, assets.icons["m$phase"], Pal.BLACK, Pal.YELLOW)
        renderer.draw(g, 36, object : LsbContent {
            override fun slot(slot: Int, item: Lsb.Item): String? = when (slot) {
                // lst is in minutes, so 125 shows as "02:05".
                237 -> run { val m = c.sidereal.lst; "%02d:%02d".format(java.util.Locale.US, m / 60, m % 60) }   // sidereal time
                238 -> c.h.time.replace('.', ':')
                239 -> c.h.date
                240 -> c.h.name.uppercase()
                else -> null
            }
        })
    }
}
