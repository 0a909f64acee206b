/*
 * Paints the chart view. It fills the background, then draws one of two things: with no chart, a
 * bare wheel of the twelve sign glyphs and a prompt; with a chart, the full [Wheel] plus corner
 * labels for name, date, time, house system, sidereal time, moon phase and place. The radius
 * scales from the shorter side and text scales from the height.
 */
package com.jaltarel.zodiac.modern

import com.jaltarel.zodiac.engine.Chart
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Renders a chart, or an empty wheel when there is none, through [Vg]. */
class ChartPanel(val t: Theme) {
    internal val wheel = Wheel(t)

    fun draw(vg: Vg, c: Chart?, w: Float, h: Float, houseSystem: String) {
        vg.fillRect(0f, 0f, w, h, t.bg)
        // The 0.97 factor leaves a small margin around the outer ring.
        val r = min(w, h) / 2f * 0.97f
        val cx = w / 2f
        val cy = h / 2f
        // sp is the base text size and line step, at 3.2% of the height.
        val sp = h * 0.032f
        if (c == null) {
            vg.circle(cx, cy, r, t.line, 2f)
            vg.circle(cx, cy, r * 0.83f, t.line, 1f)
            for (i in 0 until 12) {
                // Each sign is centred in its 30° sector: i = 0 sits at π − 15°, and each later
                // sign steps a further 30°.
                val a = Math.PI - i * Math.PI / 6 - Math.PI / 12
                // This radius falls between the outer ring r and the inner ring 0.83r.
                val rr = r * 0.915f
                // Glyph colours cycle through the four element colours by i % 4.
                Glyphs.sign(vg, i, cx + rr * cos(a).toFloat(), cy + rr * sin(a).toFloat(),
                    r * 0.1f, t.elements[i % 4])
            }
            vg.text("Natal Horoscope", cx, cy - sp, sp * 1.6f, t.ink, 0, Vg.Font.BOLD)
            vg.text("Tap  New  to cast a chart", cx, cy + sp * 1.4f, sp * 1.1f, t.sub, 0)
            return
        }
        wheel.draw(vg, c, cx, cy, r)
        val pad = h * 0.025f
        val title = c.h.name.ifBlank { "Birth Horoscope" }

        // Corner labels around the wheel.
        vg.text(title, pad, pad + sp * 0.6f, sp * 1.15f, t.ink, -1, Vg.Font.BOLD)
        vg.text(c.h.date, pad, pad + sp * 2f, sp, t.sub)
        vg.text(c.h.time.replace('.', ':'), pad, pad + sp * 3.2f, sp, t.sub)
        // Labels on the right pass alignment 1 and the title passes -1, matching their anchors at
        // w − pad and pad.
        vg.text(houseSystem, w - pad, pad + sp * 0.6f, sp, t.sub, 1)
        vg.text("LST " + Fmt.hm(c.sidereal.lst), w - pad, pad + sp * 1.8f, sp, t.sub, 1)
        vg.text(Fmt.moonPhase(c), w - pad, h - pad - sp * 0.6f, sp, t.sub, 1)
        // The place label is drawn bottom-left only when it is non-blank, across from the moon
        // phase.
        if (c.h.place.trim().isNotEmpty())
            vg.text(c.h.place.trim(), pad, h - pad - sp * 0.6f, sp, t.sub)
    }
}
