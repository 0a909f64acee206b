/*
 * Loads a tab-separated city list and a binary file of country outlines, then answers name
 * searches, nearest-city lookups, clipping of outlines to a rectangle, and time-zone offsets for a
 * date. Country bounds are computed once from the outlines at construction. Search compares
 * against names passed through fold, built lazily on first use. Picked and Zone carry a chosen
 * place and its zone, with getters that format them for output.
 */
package com.jaltarel.zodiac.modern

import com.jaltarel.zodiac.fold
import java.io.DataInputStream
import java.io.InputStream
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Local databases: cities, country polygons with clipping, and the time zone with
 * summer time worked out for the date.
 */
class Atlas(cities: InputStream, countries: InputStream) {

    class City(val name: String, val country: String, val lat: Double, val lon: Double,
               val tz: String, val pop: Int) {
        /**
         * Without a country the label is the bare name; otherwise "name, country".
         */
        val label get() = if (country.isEmpty()) name else "$name, $country"
    }

    /** A picked place (optional) with its coordinates and its time zone. */
    class Picked(val place: String?, val lat: Double, val lon: Double, val zone: Zone) {
        val lonText get() = dm(lon, 3)
        val latText get() = dm(lat, 2)
        /**
         * Direction codes are 2 for negative values and 1 otherwise, so zero counts as positive.
         */
        val lonDir get() = if (lon < 0.0) 2 else 1
        val latDir get() = if (lat < 0.0) 2 else 1
        val tzText get() = abs(zone.hours).toString()
        val tzDir get() = if (zone.hours < 0) 2 else 1
        val dst get() = zone.dst + 1

        /** Degrees and minutes "dd:mm", the degrees padded to [w] digits. */
        private fun dm(v: Double, w: Int): String {
            // Rounding to whole minutes before splitting lets 12.9999° (779.994 minutes, so 780)
            // carry over and print as "13:00", never ":60".
            val m = (abs(v) * 60).roundToInt()
            return String.format(java.util.Locale.US, "%0" + w + "d:%02d", m / 60, m % 60)
        }
    }

    /** The time zone worked out for one date and time (summer time included). */
    class Zone(val hours: Int, val dst: Int, val exact: Boolean, val text: String,
               val minutesOff: Int = 0)

    val cities: List<City>
    /**
     * Kept in the same order as cities, so an index into this list is also an index into cities.
     */
    private val folded: List<String> by lazy { this.cities.map { fold(it.name) } }
    val polygons: List<FloatArray>          // each country: coordinate pairs in a row
    val bounds: List<FloatArray>            // each country's minimum and maximum of each coordinate

    init {
        this.cities = cities.bufferedReader().readLines().mapNotNull { line ->
            val f = line.split('\t')
            if (f.size < 6) null
            else City(f[0], f[1], f[2].toDouble(), f[3].toDouble(), f[4], f[5].toIntOrNull() ?: 0)
        }
        // The format is a country count, then for each country a point count followed by x,y pairs
        // of shorts in hundredths; use closes the stream.
        polygons = DataInputStream(countries.buffered()).use { inp ->
            val n = inp.readInt()
            List(n) {
                val c = inp.readInt()
                FloatArray(c * 2) { inp.readShort() / 100f }
            }
        }
        // Each entry is [minX, minY, maxX, maxY]; a country with no points keeps the extreme
        // sentinel values.
        bounds = polygons.map { p ->
            val b = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
            for (i in p.indices step 2) {
                b[0] = minOf(b[0], p[i]);     b[2] = maxOf(b[2], p[i])
                b[1] = minOf(b[1], p[i + 1]); b[3] = maxOf(b[3], p[i + 1])
            }
            b
        }
    }

    /**
     * Prefix matches come before substring matches. With max 2, prefixes A and B end the scan at
     * once, and any earlier substring match is dropped by take.
     */
    fun search(q: String, max: Int = 40): List<City> {
        val t = fold(q.trim())
        if (t.isEmpty()) return emptyList()
        val starts = ArrayList<City>()
        val contains = ArrayList<City>()
        for ((i, name) in folded.withIndex()) {
            when {
                name.startsWith(t) -> starts.add(cities[i])
                // A name that starts with the query never reaches this branch, so no city lands in
                // both lists.
                contains.size < max && name.contains(t) -> contains.add(cities[i])
            }
            if (starts.size >= max) break
        }
        return (starts + contains).take(max)
    }

    /** The known city nearest to a point. */
    fun nearest(lat: Double, lon: Double): Pair<City, Double> {
        // Starting from cities[0] makes an empty list throw.
        var best = cities[0]; var bestD = Double.MAX_VALUE
        val cosLat = Math.cos(Math.toRadians(lat))
        for (c in cities) {
            var dLon = abs(c.lon - lon)
            // Longitudes are wrapped across ±180: 170 and −170 give 340, which becomes 20.
            if (dLon > 180.0) dLon = 360 - dLon
            val dLat = c.lat - lat
            // A flat approximation in degrees, with longitude shrunk by the cosine of the query
            // latitude; the returned distance is in degrees, not kilometres.
            val d = dLat * dLat + (dLon * cosLat) * (dLon * cosLat)
            if (d < bestD) { bestD = d; best = c }
        }
        return best to sqrt(bestD)
    }

    /**
     * Clips the polygon [xy] of [n] points against the rectangle x0..x1, y0..y1, one
     * half-plane at a time.
     */
    fun clip(xy: FloatArray, n: Int, x0: Float, y0: Float, x1: Float, y1: Float): FloatArray {
        // Only the first n points are used, so xy may be longer.
        var cur: FloatArray = xy.copyOf(n * 2)
        var m = n
        for (e in 0..3) {
            if (m == 0) break
            // Each vertex emits at most two points, so 4m floats suffice; the extra 4 is spare
            // room.
            val next = FloatArray(m * 4 + 4)
            var k = 0
            for (i in 0 until m) {
                val ax = cur[2 * i];            val ay = cur[2 * i + 1]
                val bx = cur[2 * ((i + 1) % m)]; val by = cur[2 * ((i + 1) % m) + 1]
                val ai = clipInside(e, x0, x1, y0, y1, ax, ay)
                val bi = clipInside(e, x0, x1, y0, y1, bx, by)
                if (ai) { next[2 * k] = ax; next[2 * k + 1] = ay; k++ }
                // The endpoints lie on opposite sides of the edge line, so the denominator below
                // cannot be zero.
                if (ai != bi) {
                    // where a-b crosses the line of edge e
                    val t = when (e) {
                        0 -> (x0 - ax) / (bx - ax)
                        1 -> (x1 - ax) / (bx - ax)
                        2 -> (y0 - ay) / (by - ay)
                        else -> (y1 - ay) / (by - ay)
                    }
                    next[2 * k] = ax + t * (bx - ax); next[2 * k + 1] = ay + t * (by - ay); k++
                }
            }
            cur = next; m = k
        }
        // Trimmed to the points produced; a polygon wholly outside returns an empty array.
        return cur.copyOf(m * 2)
    }

    /**
     * Edge 0 keeps x ≥ x0, 1 keeps x ≤ x1, 2 keeps y ≥ y0, 3 keeps y ≤ y1.
     */
    private fun clipInside(e: Int, x0: Float, x1: Float, y0: Float, y1: Float, x: Float, y: Float) = when (e) {
        0 -> x >= x0
        1 -> x <= x1
        2 -> y >= y0
        else -> y <= y1
    }

    companion object {
        /** The time zone, with summer time worked out for the given date and time. */
        fun zone(tzId: String, date: String, time: String): Zone {
            val tz = TimeZone.getTimeZone(tzId)
            val cal = Calendar.getInstance(tz)
            // Calendar months are zero-based. A date or time that fails to parse leaves the
            // current value in place.
            BirthInput.parseDate(date)?.let { (mo, d, y) -> cal.set(y, mo - 1, d) }
            BirthInput.parseTime(time)?.let { (h, mi) ->
                cal.set(Calendar.HOUR_OF_DAY, h); cal.set(Calendar.MINUTE, mi)
            }
            val millis = cal.timeInMillis
            val total = tz.getOffset(millis)
            // If the zone does not report its savings, summer time is taken as whatever the total
            // offset exceeds the raw offset by.
            val dstMs = if (tz.inDaylightTime(cal.time) && tz.dstSavings > 0) tz.dstSavings
                        else max(0, total - tz.rawOffset)
            val std = total - dstMs
            // For a +5:30 zone std is 19,800,000 ms, which gives 5.5 and rounds to 6; minutesOff
            // is then −30 and exact is false.
            val hours = (std / 3_600_000.0).roundToInt()
            val dst = (dstMs / 3_600_000.0).roundToInt().coerceIn(0, 2)
            val exact = (std % 3_600_000) == 0
            val minutesOff = ((std - hours * 3_600_000) / 60_000)
            // Negative offsets use the Unicode minus sign, not an ASCII hyphen.
            fun sg(ms: Int) = (if (ms < 0) "−" else "+") +
                String.format("%d:%02d", abs(ms) / 3_600_000, (abs(ms) / 60_000) % 60)
            val text = "UT" + sg(std) + (if (dstMs != 0) ", summer time " + sg(dstMs) else "") + "  ($tzId)"
            return Zone(hours, dst, exact, text, minutesOff)
        }

        /** Printable ASCII text: accents dropped and '?' in place of any other character. */
        fun ascii(s: String): String {
            // NFD splits letters such as "é" into a base letter plus a combining mark, and
            // removing the marks leaves "e".
            val n = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
            return CharArray(n.length) { i -> if (n[i].code in 32..126) n[i] else '?' }.concatToString()
        }

        /** Degrees and minutes as "dd°mm' D" (D = direction). */
        fun dm(v: Double, pos: Char, neg: Char): String {
            // For example, −33.5 with 'N' and 'S' gives "33°30' S".
            val m = (abs(v) * 60).roundToInt()
            return "%d°%02d' %c".format(m / 60, m % 60, if (v < 0) neg else pos)
        }
    }
}
