/*
 * Computes a chart once, at construction, from a horoscope: a minute count, parsed angles and
 * sidereal time yield the cusps, which place the planets whose positions feed aspects, points and
 * weights.
 */
package com.jaltarel.zodiac.engine

/** Everything computed from a horoscope. */
class Chart(
    val h: Horoscope,
    val houseSystem: Int = 0,
) {
    val t: Int = Engine.toMinutes(h.date, h.time, h.dstChar, h.tzSigned)
    /**
     * Floor modulo keeps a negative t in range, so t = -30 gives 1410.
     */
    val gmtMinutes: Int get() = Math.floorMod(t, 1440)
    val weekday: Int get() = Math.floorMod(Math.floorDiv(t, 1440) + 6, 7)
    val lonMin: Int = Engine.parseAngle(h.lonSigned)
    /**
     * Latitudes beyond ±3900 fall back to 0.
     */
    val latMin: Int = Engine.parseAngle(h.latSigned).let { if (it < -3900 || it > 3900) 0 else it }
    val sidereal: Engine.Sidereal =
        Engine.sidereal(lonMin, h.time, t, h.dstChar, h.tzSigned)
    val cusps: DoubleArray
    val bodies: Array<Engine.Body>
    val aspects: Array<IntArray>
    val points: DoubleArray
    val weights: Pair<IntArray, IntArray>

    init {
        cusps = Engine.houses(latMin, sidereal.lst, t, houseSystem)
        // The cusps must exist before housePositions runs on the bodies.
        bodies = Engine.planets(t, 2).also { Engine.housePositions(it, cusps) }
        aspects = Engine.aspectGrid(bodies)
        points = Engine.sensitivePoints(bodies, cusps)
        weights = Engine.weights(bodies)
    }
}
