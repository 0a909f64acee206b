/*
 * Checks one chart for 2000-01-01 12:00 UT at Greenwich against known positions, to within a
 * degree, converting the engine's radians to degrees.
 */
package com.jaltarel.zodiac.engine

import org.junit.Assert.assertEquals
import org.junit.Test

class EngineTest {
    private fun deg(rad: Double) = Math.toDegrees(rad)

    /** 2000-01-01 12:00 UT at Greenwich: Sun 280.4°, Moon 223.4°, ascendant 24.3° by an ephemeris. */
    @Test fun knownBirthMatchesTheEphemeris() {
        val c = Chart(Horoscope("J2000", "Greenwich", "01/01/2000", "12.00", 1, "000:00", 1, "51:29", "0", 1, "0", 1))
        assertEquals(280.4, deg(c.bodies[Engine.SUN].lon), 1.0)
        assertEquals(223.4, deg(c.bodies[Engine.MOON].lon), 1.0)
        // cusps[0] is compared with the ascendant.
        assertEquals(24.3, deg(c.cusps[0]), 1.0)
    }
}
