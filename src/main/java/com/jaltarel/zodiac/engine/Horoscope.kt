package com.jaltarel.zodiac.engine

/**
 * Birth-chart input data. .HOR: 12 lines, CRLF.
 *
 * Line order:
 *   name, place, date, time, lonDir, lon, latDir, lat,
 *   elevation, tzDir, tz, dst
 *
 * A direction value of 2 gives a "-" sign, anything else "+".
 */
data class Horoscope(
    var name: String = "",
    var place: String = "",
    var date: String = "",
    var time: String = "",
    var lonDir: Int = 1,
    var lon: String = "",
    var latDir: Int = 1,
    var lat: String = "",
    var elevation: String = "",
    var tzDir: Int = 1,
    var tz: String = "",
    var dst: Int = 1,
) {
    val lonSigned get() = (if (lonDir == 2) "-" else "+") + lon
    val latSigned get() = (if (latDir == 2) "-" else "+") + lat
    val tzSigned get() = (if (tzDir == 2) "-" else "+") + tz
    /** 1→'0', 2→'1', 3→'2'; values outside 1..3 are clamped to '0'..'2'. */
    val dstChar: Char get() = ('0' + (dst - 1).coerceIn(0, 2))

    fun toHor(): ByteArray {
        val lines = listOf(name, place, date, time,
            lonDir.toString(), lon, latDir.toString(), lat, elevation, tzDir.toString(), tz, dst.toString())
        // Every line, including the last, ends in CRLF, and ISO-8859-1 writes one byte per
        // character.
        return lines.joinToString("") { it + "\r\n" }.toByteArray(Charsets.ISO_8859_1)
    }

    companion object {
        fun fromHor(bytes: ByteArray): Horoscope {
            return String(bytes, Charsets.ISO_8859_1).split("\r\n", "\n").let {
                // Missing lines read as "", so short files still load, and trimEnd drops a stray
                // CR left by mixed line endings.
                fun f(i: Int) = (if (i <= it.lastIndex) it[i] else "").trimEnd('\r')
                // A blank or non-numeric direction or dst field falls back to the default 1.
                fun n(i: Int, def: Int) = f(i).trim().toIntOrNull() ?: def
                Horoscope(f(0), f(1), f(2), f(3), n(4, 1), f(5), n(6, 1), f(7), f(8), n(9, 1), f(10), n(11, 1))
            }
        }
    }
}
