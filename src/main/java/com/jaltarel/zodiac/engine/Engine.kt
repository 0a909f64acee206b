/*
 * Turns date, time, zone and coordinate strings into the numbers a chart needs. toMinutes gives an
 * epoch minute count and sidereal gives sidereal minutes; houses turns those into twelve cusp
 * angles, and planets fills one Body per index from SUN to NODE, calling moon for indices 1 and
 * 10. The assembly functions then read those results: housePositions writes each Body's house from
 * the cusps, while aspectGrid, sensitivePoints, weights and formatAngle only return values. Angles
 * are radians in [0, 2π) after norm, and declinations are whole arcminutes. The only object-level
 * state is K and the E table, built once and then only read.
 */
package com.jaltarel.zodiac.engine

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import com.jaltarel.zodiac.engine.AstroConstants as T

/**
 * The calculation engine: planet and moon positions from 64-minute epoch
 * segments of the element tables, moon polynomials, house cusps, and
 * aspect-grid assembly. Numerics use truncation toward zero and a
 * table-based atan2.
 */
object Engine {

    // body indices
    const val SUN = 0
    const val MOON = 1
    const val MERCURY = 2
    const val VENUS = 3
    const val MARS = 4
    const val JUPITER = 5
    const val SATURN = 6
    const val URANUS = 7
    const val NEPTUNE = 8
    const val PLUTO = 9
    const val NODE = 10
    const val BODIES = 11

    // house systems
    const val PLACIDUS = 0
    const val KOCH = 1

    /**
     * Holds the text and a read position that parseInt advances, so successive calls on one Cursor
     * return successive numbers.
     */
    class Cursor(val s: String) { var pos = 0 }
    /**
     * Per-body result: lon and lat in radians, decl in rounded arcminutes, house a cusp index
     * 0..11, order a body index ranked by distance, and flag ' ', 'D' or 'R' from the motion test
     * in planets.
     */
    class Body { var lon = 0.0; var lat = 0.0; var dist = 0.0; var decl = 0; var house = 0; var order = 0; var flag = ' ' }

    // ---- basic helpers ---------------------------------------------------

    fun norm(x: Double): Double { val r = x - T.TWO_PI * truncD(x / T.TWO_PI); return if (r < 0) r + T.TWO_PI else r }
    /**
     * Applies floor to the magnitude, so -2.7 gives -2.0 rather than -3.0.
     */
    private fun truncD(x: Double): Double = if (x < 0) -floor(-x) else floor(x)
    private fun ftol(x: Double): Long = truncD(x).toLong()            // truncation toward zero
    private fun rnd(x: Double): Int = ftol(if (x > 0) x + T.HALF else x - T.HALF).toInt() // round half away from zero

    /**
     * out[0] is the angle in the xy plane, out[1] the full 3D length and out[2] the length
     * projected on the xy plane. The angle uses the half-angle form 2·atan(y / (x + r)), which
     * lies in (-π, π], so callers pass it through norm.
     */
    private fun polar(x: Double, y: Double, z: Double, out: DoubleArray) {
        val xy = sqrt(x * x + y * y)
        out[1] = sqrt(xy * xy + z * z)
        out[2] = xy
        // x + xy is zero exactly when y is 0 and x is not positive, so the negative x axis is set
        // to π directly and the origin to 0 instead of dividing by zero.
        out[0] = if (x != 0.0 || y != 0.0) { if (x < 0.0 && y == 0.0) T.PI else (atan(y / (x + xy)) * 2.0) } else 0.0
    }

    /** Table-interpolated atan2(a0, b0) in 0..2π. */
    fun atan2z(a0: Double, b0: Double): Double {
        // z is the smaller magnitude over the larger, so it stays in 0..1. Times 64, it picks a
        // slot in T.ATAN, and the fraction t interpolates linearly toward the next entry. At z
        // exactly 1, t is 0, so idx + 1 is not read. The table holds integers, hence the division
        // by 1e9.
        var octant = 0
        var a = a0; var b = b0
        // The octant: +2 for negative b, +4 for negative a, +1 when the ratio is
        // inverted so that z stays in 0..1.
        if (b < 0.0) { b = -b; octant = 2 }
        if (a < 0.0) { a = -a; octant += 4 }
        var z: Double
        if (b < a) { z = b / a; octant++ } else z = a / b
        z *= 64.0
        val idx = ftol(z).toInt(); val t = z - idx
        z = T.ATAN[idx].toDouble()
        if (t > 0.0) z += (T.ATAN[idx + 1] - z) * t
        z /= 1_000_000_000.0
        // Example: a0 = 1, b0 = -1 sets octant 2 and z = 1, so the result is π minus the table
        // value at slot 64. That is 3π/4, matching atan2(1, -1), when the slot holds π/4.
        return when (octant) {
            0 -> z
            1 -> T.HALF_PI - z
            2 -> T.PI - z
            3 -> z + T.HALF_PI
            4 -> T.TWO_PI - z
            5 -> z + T.THREE_HALF_PI
            6 -> z + T.PI
            else -> T.THREE_HALF_PI - z
        }
    }

    // ---- input parsing ---------------------------------------------------

    /** Cursor lexer: reads the next integer, then skips junk up to the following one. */
    fun parseInt(c: Cursor): Int {
        // Example: on "12/05/1990" the first call returns 12 and leaves pos on the 0. Text with no
        // digits yields 0. A '-' used as a separator is read as the sign of the next number, so
        // "12-05" gives 12 and then -5.
        val sign: Int
        val s = c.s
        if (c.pos < s.length && s[c.pos] == '-') { c.pos++; sign = -1 }
        else { if (c.pos < s.length && s[c.pos] == '+') c.pos++; sign = 1 }
        var v = 0L
        while (c.pos < s.length && s[c.pos] in '0'..'9') {
            v = v * 10 + (s[c.pos].code - '0'.code)
            // A value passing Int.MAX_VALUE drops back to 0 and keeps accumulating the later
            // digits.
            if (v > Int.MAX_VALUE) v = 0
            c.pos++
        }
        // Stopping at a sign or digit leaves the cursor on the start of the next number for the
        // following call.
        while (c.pos < s.length && s[c.pos] !in "+-0123456789") c.pos++
        return (v * sign).toInt()
    }

    /** Parse a "deg min" angle string into signed arcminutes. */
    fun parseAngle(s: String): Int {
        // Example: "40 30" gives 2430, and "10 75" carries to 11°15' and gives 675. With
        // non-negative minutes, magnitudes stay within 10800.
        val p = Cursor(s)
        var deg = parseInt(p)
        var min = parseInt(p)
        var sign = 1
        // parseInt cannot return -0, so a '-' anywhere in the string makes "-0 30" come out as -30
        // arcminutes.
        if (deg < 0) { deg = -deg; sign = -1 } else if (deg == 0 && s.contains('-')) { sign = -1 }
        deg += min / 60
        min %= 60
        deg %= 360
        // Reflects angles past the half turn. For example, 200°30' becomes -(159°30') and 200°00'
        // becomes -(160°00').
        if (deg >= 180 && min != 0) { deg = 359 - deg; min = 60 - min; sign = -sign }
        else if (deg > 180) { deg = 360 - deg; sign = -sign }
        return sign * (deg * 60 + min)
    }

    /** Converts a date, time of day, DST digit and zone offset into an epoch minute count. */
    fun toMinutes(date: String, time: String, dst: Char, tz: String): Int {
        // Fields are read in month, day, year order. A day outside 0..31 or a month outside 0..12
        // becomes 1, a year below 100 gets 1900 added, and one above 4000 becomes 1900.
        val p = Cursor(date)
        var month = parseInt(p); var day = parseInt(p); if (day < 0 || day > 31) day = 1
        var year = parseInt(p); if (month < 0 || month > 12) month = 1
        if (year < 100) year += 1900; if (year > 4000) year = 1900
        val q = Cursor(time)
        val hh = parseInt(q); val mi = parseInt(q)
        // January and February count as months 13 and 14 of the previous year, so 2/1/1990 becomes
        // month 14 of 1989. The year/400 - year/100 term below uses this shifted year.
        if (month < 3) { month += 12; year-- }
        val days = day + (year / 400 - year / 100)
        // The UT hour is not wrapped here: a value below 0 or above 23 just moves the minute total
        // into the neighbouring day. dst is a digit character, so '1' subtracts one more hour.
        val utHour = hh - (parseInt(Cursor(tz)) + (dst - '0'))
        val t = ftol(year * T.JD_YEAR) + ftol((month + 1) * T.JD_MONTH)
        // Days scale to minutes, and the constant moves the zero point of the count. The Long is
        // narrowed to Int on return.
        val rjd = (days + t) * 1440L + utHour * 60L + mi - 1_025_691_840L
        return rjd.toInt()
    }

    class Sidereal(val lst: Int, val gmst0: Int)

    /**
     * Sidereal time in minutes: gmst0 from the day count of t0,
     * lst adds the time of day and the longitude.
     */
    fun sidereal(lonArcmin: Int, time: String, t0: Int, dst: Char, tz: String): Sidereal {
        /**
         * Here, unlike in toMinutes, the UT hour is wrapped into 0..23 below, and the day itself
         * comes only from t0.
         */
        val p = Cursor(time)
        val hh = parseInt(p); val mi = parseInt(p)
        var utHour = hh - (parseInt(Cursor(tz)) + (dst - '0'))
        if (utHour < 0) utHour += 24 else if (utHour >= 24) utHour -= 24
        val tt = t0.toLong()
        val sign: Double; val days: Long
        /**
         * Whole days of t0, rounded down: t0 = -1 and t0 = -1440 both give day -1, and t0 = -1441
         * gives -2.
         */
        if (tt < 0) { sign = -1.0; days = (1439 - tt) / 1440 } else { sign = 1.0; days = tt / 1440 }
        val dh = T.SID0 + days * T.SID_DAY * sign
        val lstSweep = T.SID_RATE * (utHour + mi / 60.0)
        var dh0 = dh
        /**
         * Reduces the hour value into 0..24 by its magnitude and mirrors negatives, so -1 becomes
         * 23 and -25 also becomes 23.
         */
        val neg = dh0 < 0
        if (neg) dh0 = -dh0
        dh0 -= 24 * ftol(dh0 / 24)
        if (neg) dh0 = 24 - dh0
        val gmst0 = (ftol(dh0 * 60 + T.HALF) % 1440).toInt()
        /**
         * A negative longitude is moved into 0..21600 arcminutes. Dividing by 15 turns arcminutes
         * of arc into minutes of time, so -300 becomes 21300 and then 1420 minutes.
         */
        val lon = if (lonArcmin < 0) lonArcmin + 21600 else lonArcmin
        val lonMinutes = lon / 15.0
        val starTime = lstSweep + dh0
        /**
         * starTime is in hours, so ×60 gives minutes. HALF rounds, and % 1440 wraps into one day.
         */
        val lst = (ftol(lonMinutes + starTime * 60 + T.HALF) % 1440).toInt()
        return Sidereal(lst, gmst0)
    }

    // ---- houses ----------------------------------------------------------

    /** House cusps in radians for latitude, local sidereal time and minute t; system is PLACIDUS or KOCH. */
    fun houses(latArcmin: Int, lst: Int, t: Int, system: Int): DoubleArray {
        // cent counts centuries from the shifted minute count, and obliquity falls linearly with
        // it. ramc is the sidereal minute count divided into radians.
        val cusp = DoubleArray(12)
        val cent = (t + 26_297_280L) / T.MIN_PER_CENTURY
        val ramc = lst / T.TIMEMIN_PER_RAD
        val eps = T.EPS0 - T.EPS1 * cent
        val ceps = cos(eps); val seps = sin(eps)
        val cr = cos(ramc); val sr = sin(ramc)
        var lat = latArcmin
        // Latitudes beyond ±5400 arcminutes are treated as 0.
        if (lat > 5399 || lat < -5400) lat = 0
        var tl = 0.0; var x = 0.0; var y = 0.0
        // fall back to the equator where the cusps are undefined
        while (true) {
            tl = tan(lat / T.ARCMIN_PER_RAD) * seps
            x = tl / ceps
            y = x * sr
            // When |y| exceeds T.POLAR, lat is reset to 0 and the loop repeats. At latitude 0, tl
            // and y are 0, so the loop runs at most twice.
            if (!(abs(y) > T.POLAR)) break
            lat = 0
        }
        // Cusps 0 and 9 come straight from ramc, the obliquity and the latitude. Cusps 6 and 3 are
        // their opposites, a half turn away.
        cusp[0] = norm(atan2z(cr, -sr * ceps - tl))
        cusp[6] = norm(cusp[0] + T.PI)
        cusp[9] = norm(atan2z(sr, cr * ceps))
        cusp[3] = norm(cusp[9] + T.PI)
        // Each system writes two opposite cusps per pass, at indices from its I1 and I2 tables.
        // Any other system value leaves every cusp outside 0, 3, 6 and 9 at 0.0.
        when (system) {
            PLACIDUS -> {
                for (i in 0 until 4) {
                    val k = T.PLAC_K[i] / T.PLAC_DIV
                    val upper = T.PLAC_FLAG[i] != 0
                    val xs = if (upper) x else -x
                    var ra = T.PLAC_OFF[i] * T.PI30 + ramc
                    // iterate until the cusp's right ascension settles
                    while (true) {
                        // This is a fixed-point iteration: ra is replaced by next until the two
                        // differ by at most T.PLAC_EPS. The settled value then becomes a cusp
                        // through the same atan2z form as cusp 9.
                        var a = acos(xs * sin(ra))
                        if (0.0 > a) a += T.PI
                        var r = a / k
                        if (upper) r = T.PI - r
                        val next = r + ramc
                        if (abs(ra - next) <= T.PLAC_EPS) {
                            val c = atan2z(sin(next), cos(next) * ceps)
                            cusp[T.PLAC_I1[i]] = norm(c)
                            cusp[T.PLAC_I2[i]] = norm(c + T.PI)
                            break
                        }
                        ra = next
                    }
                }
            }
            KOCH -> {
                // Each cusp's angle is offset by a multiple k of asin(y) in one step, with no
                // iteration. KOCH_FLAG flips the sign of the tl term.
                val asc = asin(y)
                for (i in 0 until 4) {
                    val k = T.KOCH_K[i] / T.KOCH_DIV
                    val ra = T.KOCH_OFF[i] * T.PI30 + ramc + k * asc
                    val pole = if (T.KOCH_FLAG[i] != 0) -tl else tl
                    val c = atan2z(sin(ra), cos(ra) * ceps - pole)
                    cusp[T.KOCH_I1[i]] = norm(c)
                    cusp[T.KOCH_I2[i]] = norm(c + T.PI)
                }
            }
        }
        return cusp
    }

    // ---- ephemeris: planets ----------------------------------------------

    private val K = sqrt(T.K2)

    // element table [element][planet], scaled by each row's divisor; rows from 3 on converted to radians
    private val E: Array<DoubleArray> = Array(BODIES) { i ->
        DoubleArray(9) { j ->
            val row = T.ELEMENTS[i]
            // Column 0 of each ELEMENTS row is its divisor. The next nine values give one entry
            // per loop index 0..8 in planets.
            row[j + 1].toDouble() / row[0] / if (i > 2) T.RAD2DEG else 1.0
        }
    }

    /**
     * Rows come in base and rate pairs (3/4, 5/6, 7/8, 9/10). The rate times the whole centuries c
     * is normalized first, then the base and the rate times the small fraction f are added, and
     * the sum is normalized again.
     */
    private fun planetAng(p: Int, c: Double, f: Double, row: Int): Double =
        norm(norm(E[row + 1][p] * c) + E[row][p] + E[row + 1][p] * f)

    /**
     * Ephemeris for all bodies at minute t. mode0: 2 = declinations and motion flags,
     * 1 = motion flags only, 0 = positions only; negative = declinations without
     * flags or distance order, where -1 and -2 stop after the sun and -1 also skips the moon.
     */
    fun planets(t: Int, mode0: Int = 2): Array<Body> {
        val body = Array(BODIES) { Body() }
        val test: Int; val mode: Int; val withDecl: Boolean
        if (mode0 < 0) { test = -mode0; mode = 0; withDecl = true }
        else { mode = mode0; withDecl = mode0 == 2; test = 0 }
        // t is cut toward zero to a multiple of 64: t = 130 gives tb = 128. k1 is then the segment
        // start and te2 the 2 minutes after it, both in centuries.
        val tb = t.toLong() / 64 * 64
        val k1 = tb / T.MIN_PER_CENTURY
        val te2 = (t - tb) / T.MIN_PER_CENTURY
        var ceps = 0.0; var seps = 0.0
        if (withDecl) {
            val pre = (t + 26_297_280L) / T.MIN_PER_CENTURY
            val eps = T.EPS0 - T.EPS1 * pre
            ceps = cos(eps); seps = sin(eps)
        }
        val polarOut = DoubleArray(3)
        var ox = 0.0; var oy = 0.0; var sr = 0.0; var sunAngle = 0.0; var sv = 0.0

        // Loop index 0 yields the orbit whose opposite direction becomes body 0. Indices 1..8 fill
        // body[2..9], leaving 1 and 10 to moon.
        for (planet in 0 until 9) {
            val smaj = E[0][planet]
            val ecc = E[1][planet] + E[2][planet] * k1 + E[2][planet] * te2
            val inc = planetAng(planet, k1, te2, 3)
            val an = planetAng(planet, k1, te2, 5)
            val peri = planetAng(planet, k1, te2, 7)
            val ml = planetAng(planet, k1, te2, 9)
            var ea = ml
            // Five fixed rounds of ea = ml + ecc·sin(ea) approximate ea from ml.
            repeat(5) { ea = sin(ea) * ecc + ml }
            val omega = peri - an
            val ma = 1.0
            val u = ma - ecc * ecc
            val sinE = sin(ea); val cosE = cos(ea)
            val xo = smaj * (cosE - ecc)
            val yo = smaj * sqrt(u) * sinE
            val sinOmega = sin(omega); val cosOmega = cos(omega)
            val sinNode = sin(an); val cosNode = cos(an)
            val xx = cosOmega * xo - sinOmega * yo
            val yy = sinOmega * xo + cosOmega * yo
            val yp = cos(inc) * yy
            val xh = cosNode * xx - sinNode * yp
            val yh = sinNode * xx + cosNode * yp
            val zh = sin(inc) * yy

            // Its x and y are kept in ox and oy and subtracted from later vectors. sv and sunAngle
            // are kept for the motion flags.
            if (planet == 0) {
                polar(xh, yh, zh, polarOut)
                sr = norm(polarOut[0]); val rv = polarOut[1]
                body[0].lon = norm(T.PI + sr); body[0].dist = rv
                if (mode != 0) {
                    sv = sqrt(2 / rv - ma) * K
                    sunAngle = acos(K * ecc * sinE / (rv * sv))
                    if (withDecl) body[0].decl = rnd(asin(sin(T.PI + sr) * seps) * 10800 / T.PI)
                }
                body[0].lat = 0.0; ox = xh; oy = yh
            } else if (test in 1 until 3) break else {
                polar(xh, yh, zh, polarOut)
                val gp = polarOut[0]; val rv = polarOut[1]
                polar(xh - ox, yh - oy, zh, polarOut)
                val dv = norm(polarOut[0]); val ov = polarOut[1]; val zPos = polarOut[2]
                val b = body[planet + 1]
                b.lon = dv; b.dist = ov
                if (withDecl) {
                    b.decl = rnd(asin((sin(dv) * seps * zPos + ceps * zh) / ov) * 10800 / T.PI)
                    b.lat = asin(zh / ov)
                }
                // rate combines the body's speed gp2 and the index-0 speed sv, each weighted by
                // the sine of an angle against dv. A magnitude below T.STATION gives 'D', a
                // negative value 'R', and anything else a space.
                if (mode != 0) {
                    val gp2 = sqrt(2 / rv - ma / smaj) * K
                    val rate = sin(acos(sqrt(smaj) * K * ecc * sinE / rv / gp2) + gp - dv) * gp2 -
                            sin(sunAngle + sr - dv) * sv
                    b.flag = if (abs(rate) < T.STATION) 'D' else if (rate < 0.0) 'R' else ' '
                }
            }
        }

        // The moon and node run for test 0 and test 2 or above. Test 1 leaves bodies 1 and 10 at
        // their defaults.
        if (test == 0 || test > 1) moon(t, body, withDecl, seps, ceps)

        // body[i].order holds the i-th body index by descending distance
        val order = IntArray(BODIES) { 10 - it }
        // Only test 0 sorts; otherwise order stays 10, 9 … 0. Each pass compares position i with
        // every earlier position and swaps whenever the earlier body is nearer, carrying the new
        // distance forward.
        if (test == 0) {
            for (i in 0 until BODIES) {
                var dist = body[order[i]].dist
                for (j in 0 until i) {
                    if (body[order[j]].dist < dist) {
                        val swap = order[j]
                        order[j] = order[i]
                        order[i] = swap
                        dist = body[swap].dist
                    }
                }
            }
        }
        for (i in 0 until BODIES) body[i].order = order[i]
        return body
    }

    /**
     * Returns the quadratic a + b·t + c·t² from the three T.MOON coefficients starting at 3i.
     */
    private fun moonPoly(m: DoubleArray, t: Double, t2: Double, i: Int): Double =
        m[3 * i] + m[3 * i + 1] * t + m[3 * i + 2] * t2

    private fun moon(t: Int, body: Array<Body>, withDecl: Boolean, seps: Double, ceps: Double) {
        // Coefficients 0..14 are five quadratics. 15..17 always feed the longitude and 18..30 only
        // with withDecl. 31..32 always feed the node and 33..35 only with withDecl, and 36..46
        // give the latitude. The time offset here is 720 minutes larger than in houses and
        // planets.
        val m = T.MOON
        val tEpoch = (t + 26_298_000L) / T.MIN_PER_CENTURY
        val t2 = tEpoch * tEpoch
        val l1 = moonPoly(m, tEpoch, t2, 0)
        val ri = moonPoly(m, tEpoch, t2, 1)
        val ma = moonPoly(m, tEpoch, t2, 2)
        val mb = moonPoly(m, tEpoch, t2, 3)
        val d = moonPoly(m, tEpoch, t2, 4)
        val v = norm(l1 - mb)
        val w = norm(l1 - d - ri)
        val f = norm(l1 - ma)
        val y = norm(2 * f)
        val z2 = norm(2 * d)
        val a = norm(d)

        var ml = m[15] * sin(v) + m[16] * sin(v - z2) + m[17] * sin(z2) + l1
        if (withDecl) {
            var sum = m[18] * sin(2 * v)
            val terms = doubleArrayOf(
                w, y, 2 * v - z2, v + w - z2, v + z2, w - z2, v - w, a,
                v + w, y - z2, v + y, v - y
            )
            for (i in 0 until 12) sum += m[19 + i] * sin(terms[i])
            ml += sum
        }
        val lon = norm(ml)
        // The moon's distance is the constant T.MOON_DIST, which places it in the distance sort in
        // planets.
        body[1].lon = lon; body[1].dist = T.MOON_DIST

        // node longitude
        var node = m[31] * sin(y - z2) + ma + m[32] * sin(lon)
        // Latitude and declinations are set only with withDecl. Otherwise bodies 1 and 10 keep lat
        // 0 and decl 0.
        if (withDecl) {
            node += m[33] * sin(z2) + m[34] * sin(y) + m[35] * sin(2 * v - y)
            val mlat = m[36] * sin(f) + m[37] * sin(v + f) - m[38] * sin(f - v) -
                    m[39] * sin(f - z2) + m[40] * sin(f + z2 - v) - m[41] * sin(v + f - z2) +
                    m[42] * sin(f + z2) + m[43] * sin(2 * v + f) - m[44] * sin(f - z2 - v) -
                    m[45] * sin(f - 2 * v) - m[46] * sin(lon + f - z2)
            val decl = asin(sin(mlat) * ceps + cos(mlat) * (sin(lon) * seps))
            body[1].decl = rnd(decl * 10800 / T.PI)
            body[1].lat = mlat
            body[10].decl = rnd(asin(sin(node) * seps) * 10800 / T.PI)
        }
        body[10].lon = norm(node); body[10].lat = 0.0; body[10].dist = T.NODE_DIST
    }

    // ---- chart assembly --------------------------------------------------

    /** Aspect matrix: the lower triangle holds each pair's enabled aspect code (1 where none), the diagonal 2. */
    fun aspectGrid(b: Array<Body>, enabled: IntArray = intArrayOf(0, 0, 0, 3, 4, 5, 6, 7, 8)): Array<IntArray> {
        // Only the lower triangle and the diagonal are written, so cells above the diagonal stay
        // 0. Longitudes are compared as rounded whole degrees.
        val g = Array(BODIES) { IntArray(BODIES) }
        val longs = IntArray(BODIES) { ftol(b[it].lon * T.RAD2DEG + T.HALF).toInt() }
        for (i in 0 until BODIES - 1) {
            g[i][i] = 2
            for (j in i + 1 until BODIES) {
                // Adding 725 keeps the sum positive for any difference in -360..360 and centers
                // 10° bins on multiples of 10°. For example, a difference of 120 gives 845 / 10 %
                // 36 = 12, -120 gives 605 / 10 % 36 = 24, and 0 gives 72 % 36 = 0.
                val del = (longs[i] - longs[j] + 725) / 10 % 36
                val a = T.ASPECT_BIN[del]
                // A bin code outside enabled, or a code mapped to 0, is stored as 1, so with the
                // defaults codes 0..2 always show as 1.
                g[j][i] = if (a in enabled.indices) enabled[a] else 0
                if (g[j][i] == 0) g[j][i] = 1
            }
        }
        // The loop stops before the last index, so the node's diagonal is set here.
        g[NODE][NODE] = 2
        return g
    }

    /** Assign each body's natal house from the cusp longitudes. */
    fun housePositions(b: Array<Body>, cusp: DoubleArray) {
        // Finds hi, the first index where the cusps drop, which marks where they pass 0 radians.
        // With no drop, hi is 12.
        var i = 1
        var prev = cusp[0]
        while (i < 12 && !(cusp[i] < prev)) { prev = cusp[i]; i++ }
        val hi = i
        for (body in b) {
            val planetLon = body.lon
            var c = (hi + 11) % 12
            // c is the cusp just before the drop, the largest angle, and a body at or past it is
            // in house c. Otherwise the scan walks from hi, wrapping modulo 12, to the first cusp
            // above the body and takes the index before it. Example: cusps 4.0, 4.5, 5.0, 5.5,
            // 6.0, 0.2, 0.7 … give hi = 5, so lon 6.1 is house 4 and lon 0.5 is house 5.
            if (cusp[c] > planetLon) {
                i = hi
                while (true) {
                    c = i % 12
                    if (cusp[c] > planetLon) {
                        c = (i + 11) % 12
                        body.house = c
                        break
                    }
                    i++
                }
            } else body.house = c
        }
    }

    /** Sensitive points from body pairs, mirrored according to the sun's side of the first cusp. */
    fun sensitivePoints(b: Array<Body>, cusp: DoubleArray): DoubleArray {
        // d is how far the sun lies past cusp 0, in [0, 2π). Less than a half turn gives sign -1,
        // otherwise +1.
        val ang0 = cusp[0]
        var d = b[0].lon - ang0
        if (d < 0) d += T.TWO_PI
        val sign = if (d < T.PI) -1.0 else 1.0
        return DoubleArray(6) { idx ->
            val (i, j) = T.POINT_PAIRS[idx]
            // Each point is cusp 0 plus the signed gap from body i to body j, wrapped into [0, 2π)
            // by whole turns. Example: sign -1, longitudes 1.0 and 2.0 and ang0 0.5 give 0.5 - 1.0
            // + 2π ≈ 5.783.
            var g = sign * (b[j].lon - b[i].lon) + ang0
            while (g < 0) g += T.TWO_PI
            while (g >= T.TWO_PI) g -= T.TWO_PI
            g
        }
    }

    /** Counts of bodies by sign index modulo 4 and modulo 3. */
    fun weights(b: Array<Body>): Pair<IntArray, IntArray> {
        // Every body passed, the node included, adds one count to each array, so each array sums
        // to b.size.
        val elements = IntArray(4); val modes = IntArray(3)
        for (body in b) {
            // This is lon / 30°, that is the sign index 0..11 for longitudes in
            // [0, 2π).
            val q = ftol(body.lon * 6.0 / T.PI).toInt()
            elements[q % 4]++
            modes[q % 3]++
        }
        return elements to modes
    }

    /** Formats an angle as "dd:mm'" within its 30° sign, paired with the sign index. */
    fun formatAngle(rad: Double): Pair<String, Int> {
        val arcmin = ftol(rad * T.ARCMIN_PER_RAD) % 21600
        // The full-turn arcminutes split into 1800-arcminute (30°) signs. Example: 1.0 rad
        // truncates to 3437 arcminutes, which is sign 1 with remainder 1637, formatted as
        // "27:17'".
        val sign = (arcmin / 1800).toInt()
        val min = arcmin % 1800
        return String.format(java.util.Locale.US, "%02d:%02d'", min / 60, min % 60) to sign
    }
}
