package com.jaltarel.zodiac.ui

import com.jaltarel.zodiac.engine.Engine
import kotlin.math.abs

/** Read-only chart overview: birth data, times, element and modality counts,
 *  and the angles of the main points. Command 395 closes it. */
class OverviewDialog(app: App) : Layer(app) {
    override val hideTopBar = false

    /**
     * Throws if no chart is loaded when the dialog is created.
     */
    private val chart = app.main.chart!!
    // weekday names, Monday first
    private val days = listOf("Monday", "Tuesday", "Wednesday", "Thursday",
        "Friday", "Saturday", "Sunday")

    /** Minutes as HH:MM. */
    private fun hhmm(m: Int): String = "%02d:%02d".format(java.util.Locale.US, m / 60, m % 60)

    /** Signed arc minutes as +DD:MM / -DD:MM. */
    private fun sdeg(arcmin: Int): String {
        // The sign is added separately from the absolute value, so -125 gives "-02:05".
        val a = abs(arcmin)
        val sign = if (arcmin < 0) "-" else "+"
        return sign + "%02d:%02d".format(java.util.Locale.US, a / 60, a % 60)
    }

    override fun draw(g: Gfx) {
        val h = chart.h
        val (elem, mod) = chart.weights
        app.renderer.draw(g, 43, object : LsbContent {
            override fun slot(id: Int, item: Lsb.Item): String? = when (id) {
                347 -> "Birth Horoscope"            // title
                379 -> h.name
                380 -> h.place
                378 -> "${sdeg(chart.lonMin)} ${sdeg(chart.latMin)} ${h.elevation}"
                377 -> "${h.date} ${h.time.replace('.', ':')}"
                376 -> "${h.tzSigned}    ${h.dst - 1}"
                375 -> hhmm(chart.gmtMinutes)
                // weekday must be 0..6, with 0 for Monday.
                373 -> days[chart.weekday]
                374 -> hhmm(chart.sidereal.lst)
                372 -> hhmm(chart.sidereal.gmst0)
                385 -> elem[0].toString(); 386 -> elem[1].toString(); 383 -> elem[2].toString(); 384 -> elem[3].toString()
                382 -> mod[0].toString(); 381 -> mod[1].toString(); 391 -> mod[2].toString()
                // slot 348+j shows point 5-j
                in 348..353 -> Engine.formatAngle(chart.points[353 - id]).first
                else -> null
            }
            override fun icon(item: Lsb.Item): String? {
                // on the point rows (x1 > 500) the icon is prefixed with the point's sign
                val row = listOf(222, 236, 250, 264, 278, 292).indexOfFirst { abs(it - item.y1) <= 3 }
                // row is the index of the point row within 3 px of the icon's y, and -1 when there
                // is none. For example, y1 224 gives row 0, which uses points[0].
                if (item.x1 <= 500 || row < 0 || item.icon.isEmpty()) return item.icon
                // The sign's icon name is joined with the last character of the item's own icon
                // name.
                return "${IconNames.SIGN[Engine.formatAngle(chart.points[row]).second]}${item.icon.last()}"
            }
        })
    }

    override fun tap(x: Int, y: Int) {
        val h = app.renderer.hit(43, x, y) ?: return
        // Commands other than 395 are ignored.
        if (h.command == 395) app.close(this)          // close
    }
    override fun enter() = app.close(this)
}
