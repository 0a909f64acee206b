/*
 * Turns the raw birth-form strings into a validated [Horoscope]. check tests the fields in a fixed
 * order: date, time, longitude, latitude, then time zone. It returns at the first failure with a
 * message and that field's index. Only when every field passes does it copy base with trimmed,
 * length-capped and zero-padded strings. The parse helpers collect digit runs with a regex, so any
 * separator or none is accepted.
 */
package com.jaltarel.zodiac.modern

import com.jaltarel.zodiac.engine.Horoscope

/**
 * Parsing and validation of the birth data text fields. Returns either a
 * ready [Horoscope] or an error together with the index of the offending field.
 */
object BirthInput {

    /**
     * These are the field indices reported in Result.field, so a caller can point at the failing
     * input.
     */
    const val DATE = 0; const val TIME = 1; const val LON = 2; const val LAT = 3; const val TZ = 4

    /**
     * On success h is set, error is null and field stays -1; on failure h is null.
     */
    class Result(val h: Horoscope?, val error: String?, val field: Int = -1)

    fun check(base: Horoscope, name: String, place: String, date: String,
              time: String, lon: String, lat: String, elevation: String, tz: String): Result {
        val d = parseDate(date)
            ?: return Result(null, "Date: month / day / year", DATE)
        val (m, day, y) = d
        /**
         * These are the days per month, with February following the Gregorian leap rule: 2000 gets
         * 29 days, 1900 gets 28.
         */
        val dim = intArrayOf(31, if (y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)) 29 else 28,
            31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        /**
         * The month is tested before the day because dim[m - 1] needs m within 1..12.
         */
        if (m !in 1..12) return Result(null, "Month must be 1 to 12", DATE)
        if (day !in 1..dim[m - 1]) return Result(null, "Day must be 1 to ${dim[m - 1]}", DATE)
        if (y !in 1800..2199) return Result(null, "Year must be 1800 to 2199", DATE)

        val t = parseTime(time)
            ?: return Result(null, "Time: hours . minutes", TIME)
        val (hh, mm) = t
        if (hh !in 0..23 || mm !in 0..59) return Result(null, "Time must be 00.00 to 23.59", TIME)

        /**
         * With minLen 4, "1530" becomes 15° 30', while "015" stays a single value 15 with 0
         * minutes.
         */
        val lo = split(lon, 2, minLen = 4)
        if (lo.isEmpty()) return Result(null, "Longitude: degrees . minutes", LON)
        if (lo[0] !in 0..180) return Result(null, "Longitude must be 0 to 180 degrees", LON)
        val lom = if (lo.size > 1) lo[1] else 0
        if (lom !in 0..59) return Result(null, "Longitude must be 0 to 180 degrees", LON)

        /**
         * The default minLen of 3 makes "4530" become 45° 30'.
         */
        val la = split(lat, 2)
        if (la.isEmpty()) return Result(null, "Latitude: degrees . minutes", LAT)
        if (la[0] !in 0..89) return Result(null, "Latitude must be 0 to 89 degrees", LAT)
        val lam = if (la.size > 1) la[1] else 0
        if (lam !in 0..59) return Result(null, "Latitude must be 0 to 89 degrees", LAT)

        /**
         * Only digit runs count, so a sign character is dropped and an empty field gives zone 0.
         */
        val z = nums(tz).firstOrNull() ?: 0
        if (z !in 0..13) return Result(null, "Time zone must be 0 to 13 hours", TZ)

        /**
         * Longitude is padded to three degree digits, so 15° 30' is stored as "015:30".
         */
        val h = base.copy(
            name = name.trim().take(30),
            place = place.trim().take(30),
            date = "%02d/%02d/%04d".format(java.util.Locale.US, m, day, y),
            time = "%02d.%02d".format(java.util.Locale.US, hh, mm),
            lon = "%03d:%02d".format(java.util.Locale.US, lo[0], if (lo.size > 1) lo[1] else 0),
            lat = "%02d:%02d".format(java.util.Locale.US, la[0], if (la.size > 1) la[1] else 0),
            elevation = elevation.trim().take(6),
            tz = z.toString()
        )
        return Result(h, null)
    }

    /** Accepts "mm/dd/yyyy", "mmddyyyy", "m/d/yy", or any mixed separators. */
    fun parseDate(s: String): Triple<Int, Int, Int>? {
        val n = Regex("\\d+").findAll(s).map { it.value }.toList()
        // A single eight-digit run is read as mmddyyyy, so "03151990" becomes 3, 15, 1990. With
        // three or more runs, any runs past the third are ignored.
        return if (n.size == 1 && n[0].length == 8)
            Triple(n[0].take(2).toInt(), n[0].substring(2, 4).toInt(), n[0].takeLast(4).toInt())
        else if (n.size >= 3) {
            var y = n[2].toInt()
            // A year of one or two digits is placed in the 1900s, so "95" becomes 1995.
            if (n[2].length <= 2) y += 1900
            Triple(n[0].toInt(), n[1].toInt(), y)
        } else null
    }

    /** Accepts "hh.mm", "hh:mm", or "hhmm". */
    fun parseTime(s: String): Pair<Int, Int>? {
        val n = Regex("\\d+").findAll(s).map { it.value }.toList()
        return when {
            n.isEmpty() -> null
            // A lone run of up to two digits is just the hour, so "9" becomes 9:00. Otherwise
            // split rescans s, so both "930" and "9.30" give 9:30.
            n.size == 1 && n[0].length <= 2 -> Pair(n[0].toInt(), 0)
            else -> { val p = split(s, 2); Pair(p[0], if (p.size > 1) p[1] else 0) }
        }
    }

    private fun nums(s: String): List<Int> =
        Regex("\\d+").findAll(s).map { it.value.toInt() }.toList()

    /**
     * A lone run of at least minLen digits is cut into leading degrees and the last tail digits.
     * Any other input yields one value per run.
     */
    private fun split(s: String, tail: Int, minLen: Int = tail + 1): List<Int> {
        val n = Regex("\\d+").findAll(s).map { it.value }.toList()
        return if (n.size == 1 && n[0].length >= minLen)
            listOf(n[0].dropLast(tail).toInt(), n[0].takeLast(tail).toInt())
        else n.map { it.toInt() }
    }

    /** Chart file name from the chart name: A-Z 0-9 _ -, max 8 chars. */
    fun fileName(name: String): String {
        // Č, Ć, Š, Ž and Đ are mapped to ASCII before filtering, so "Marić" becomes "MARIC"; other
        // characters outside A-Z, 0-9, _ and - are dropped.
        val s = name.uppercase().map {
            when (it) {
                'Č', 'Ć' -> 'C'; 'Š' -> 'S'; 'Ž' -> 'Z'; 'Đ' -> 'D'; else -> it
            }
        }.filter { it in 'A'..'Z' || it in '0'..'9' || it == '_' || it == '-' }
         .joinToString("").take(8)
        // This is the fallback when no character survives the filter.
        return s.ifEmpty { "CHART" }
    }
}
