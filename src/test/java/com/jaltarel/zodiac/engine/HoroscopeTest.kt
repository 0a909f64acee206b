/*
 * Checks that a horoscope survives the .HOR round trip, and that a short file with mixed line ends
 * and a bad field loads with default values.
 */
package com.jaltarel.zodiac.engine

import org.junit.Assert.assertEquals
import org.junit.Test

class HoroscopeTest {
    @Test fun horRoundTrips() {
        val h = Horoscope("Ana", "Zagreb", "03/07/1990", "14.05", 1, "015:58", 1, "45:49", "120", 1, "1", 2)
        assertEquals(h, Horoscope.fromHor(h.toHor()))
    }

    @Test fun shortOrMalformedFilesLoadWithDefaults() {
        val h = Horoscope.fromHor("Ana\nZagreb\r\n03/07/1990\r\n14.05\r\nx\r\n015:58".toByteArray())
        assertEquals(Horoscope("Ana", "Zagreb", "03/07/1990", "14.05", 1, "015:58"), h)
        // The missing dst field reads as the character 0.
        assertEquals('0', h.dstChar)
    }
}
