package com.jaltarel.zodiac.modern

import com.jaltarel.zodiac.engine.Chart
import com.jaltarel.zodiac.engine.Engine
import kotlin.math.abs

/** Number and text formatting for the report. */
object Fmt {
    val SIGN_SHORT = listOf(
        "Ari", "Tau", "Gem", "Cnc", "Leo", "Vir",
        "Lib", "Sco", "Sgr", "Cap", "Aqu", "Psc"
    )

    val DAYS = listOf(
        "Monday", "Tuesday", "Wednesday", "Thursday",
        "Friday", "Saturday", "Sunday"
    )

    /** Position as degrees and minutes (no seconds) plus the sign index. */
    fun pos(rad: Double): Pair<String, Int> {
        // Assumes two-digit degrees at positions 0..1 and minutes at 3..4 of the angle string; a
        // shorter string throws.
        val (hms, sign) = Engine.formatAngle(rad)
        val deg = hms.substring(0, 2)
        val minute = hms.substring(3, 5)
        return "$deg°$minute'" to sign
    }

    /** Degree within the sign only ("14°"), without leading zeros. */
    fun degOnly(rad: Double): String {
        // A "00" degree trims to empty, so it falls back to "0"; "05" gives "5°".
        val deg = Engine.formatAngle(rad).first.substring(0, 2).trimStart('0')
        return deg.ifEmpty { "0" } + "°"
    }

    /** Declination as degrees and minutes with N/S, e.g. "14°15' N". */
    fun decl(arcmin: Int): String {
        // The sign comes from the original value and the magnitude from abs, so zero prints as N.
        // Example: -855 gives "14°15' S".
        val a = abs(arcmin)
        return "%02d°%02d' %s".format(a / 60, a % 60, if (arcmin < 0) "S" else "N")
    }

    /** Aspect orb like "0°32'". */
    fun orb(a: Double, b: Double, code: Int): String {
        val sep = Math.toDegrees(Engine.norm(a - b))
        // Folds the separation into 0..180, e.g. 350° becomes 10°, so argument order does not
        // matter.
        val d = if (sep > 180) 360 - sep else sep
        // An unknown code is measured against 0°, the conjunction angle.
        val exact = Glyphs.ASPECT_ANGLES[code] ?: 0
        // Rounded to whole arcminutes. Example: 120.53° from a trine gives 32, so "0°32'".
        val o = Math.round(abs(d - exact) * 60.0).toInt()
        return "%d°%02d'".format(o / 60, o % 60)
    }

    /** Minutes as "hh:mm". */
    fun hm(m: Int) = "%02d:%02d".format(m / 60, m % 60)

    /** Degrees and minutes of a longitude/latitude with hemisphere letter. */
    fun dm(arcmin: Int, pos: Char, neg: Char): String {
        val a = abs(arcmin)
        return "%d°%02d' %c".format(a / 60, a % 60, if (arcmin < 0) neg else pos)
    }

    fun dateLine(c: Chart): String {
        val h = c.h
        val tz = h.tz.trim().ifEmpty { "0" }
        // A value of 1 means no DST; 2 shows " +DST 1h".
        val dst = if (h.dst > 1) " +DST ${h.dst - 1}h" else ""
        // tzDir 2 prints the Unicode minus; every other value prints plus.
        val sign = if (h.tzDir == 2) "−" else "+"
        return "${h.date}  ${h.time.replace('.', ':')}  UT${sign}$tz$dst"
    }

    fun placeLine(c: Chart): String {
        val h = c.h
        val place = h.place.trim()
        val coords = "${dm(c.lonMin, 'E', 'W')}  ${dm(c.latMin, 'N', 'S')}"
        return if (place.isNotEmpty()) "$place  ·  $coords" else coords
    }

    /** Moon phase from the Sun–Moon elongation (8 traditional phases). */
    fun moonPhase(c: Chart): String {
        // Elongation of the Moon (index 1) from the Sun (index 0). Each phase spans 45°, and New
        // Moon wraps across 0°.
        val e = Math.toDegrees(Engine.norm(c.bodies[1].lon - c.bodies[0].lon))
        return when {
            e < 22.5 || e >= 337.5 -> "New Moon"
            e < 67.5 -> "Waxing Crescent"
            e < 112.5 -> "First Quarter"
            e < 157.5 -> "Waxing Gibbous"
            e < 202.5 -> "Full Moon"
            e < 247.5 -> "Waning Gibbous"
            e < 292.5 -> "Last Quarter"
            else -> "Waning Crescent"
        }
    }
}
