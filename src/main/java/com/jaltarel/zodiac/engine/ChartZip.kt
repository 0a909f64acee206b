package com.jaltarel.zodiac.engine

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * ZIP archives of charts. A chart is only taken when it decodes as a horoscope
 * itself; the skipped entries are returned with the reason.
 */
object ChartZip {

    /** A read archive: the charts taken, and what was skipped and why. */
    class Read(val charts: List<Pair<String, ByteArray>>, val skipped: List<String>)

    /** After this many entries the rest is ignored. */
    const val MAX_ENTRIES = 5000
    /** Largest entry still taken as a chart. */
    const val MAX_ENTRY = 16 * 1024
    /** Largest total read from one archive. */
    const val MAX_TOTAL = 8 * 1024 * 1024L

    /** A DOS-style name: up to eight letters, digits, `_` or `-`, upper case, plus `.HOR`. */
    fun dosName(raw: String): String {
        // Only the last path segment is kept, split on both / and \, so no directory part reaches
        // the name.
        val base = raw.substringAfterLast('/').substringAfterLast('\\').uppercase()
            .removeSuffix(".HOR")
            .map { ch -> when (ch) { 'Č', 'Ć' -> 'C'; 'Š' -> 'S'; 'Ž' -> 'Z'; 'Đ' -> 'D'; else -> ch } }
            .filter { it in 'A'..'Z' || it in '0'..'9' || it == '_' || it == '-' }
            .joinToString("").take(8)
        // A name with no usable character becomes CHART.HOR.
        return base.ifEmpty { "CHART" } + ".HOR"
    }

    /** The name a chart comes out under, numbered so it does not collide with
     *  a name already taken. */
    fun freeName(name: String, taken: Set<String>): String {
        if (name !in taken) return name
        val stem = name.removeSuffix(".HOR")
        for (n in 1..9999) {
            val suffix = n.toString()
            // The stem is cut so that stem and number fit in eight characters: ABCDEFGH with 12
            // becomes ABCDEF12.HOR.
            val candidate = stem.take(8 - suffix.length) + suffix + ".HOR"
            if (candidate !in taken) return candidate
        }
        return name
    }

    /** A chart is valid when it has no NUL bytes, decodes as a horoscope and
     *  carries a plausible month, day and hour. */
    fun valid(bytes: ByteArray): Boolean = runCatching {
        // Any exception from decoding or from toInt makes getOrDefault answer false.
        if (bytes.isEmpty() || 0.toByte() in bytes) return@runCatching false
        val h = Horoscope.fromHor(bytes)
        val d = Regex("\\d+").findAll(h.date).map { it.value.toInt() }.toList()
        val t = Regex("\\d+").findAll(h.time).map { it.value.toInt() }.toList()
        // The first date number is checked as a month and the second as a day.
        d.size >= 3 && d[0] in 1..12 && d[1] in 1..31 && t.isNotEmpty() && t[0] in 0..23
    }.getOrDefault(false)

    /** The bytes of the `.HOR` files in a zip, with what was refused and why. */
    fun read(input: InputStream): Read {
        val out = mutableListOf<Pair<String, ByteArray>>()
        val skipped = mutableListOf<String>()
        try {
            ZipInputStream(input.buffered()).use { zis ->
                var total = 0L
                var entries = 0
                while (true) {
                    val entry = zis.nextEntry ?: break
                    // Directories and non-chart entries also count toward the limit.
                    if (++entries > MAX_ENTRIES) {
                        skipped += "more than $MAX_ENTRIES entries: rest ignored"; break
                    }
                    val name = entry.name
                    if (!entry.isDirectory && name.uppercase().endsWith(".HOR")) {
                        val baseName = name.substringAfterLast('/')
                        // The entry is still read, but only its last segment is used as its name.
                        if (".." in name || name.startsWith("/") || '\\' in name)
                            skipped += "$baseName: unsafe path, taken by its name only"
                        val buf = ByteArrayOutputStream()
                        val chunk = ByteArray(4096)
                        var n: Int
                        var littleEnough = true
                        // read returns -1 at the end of the entry, which ends the loop.
                        while (zis.read(chunk).also { n = it } > 0) {
                            buf.write(chunk, 0, n)
                            total += n
                            // The total runs across all entries, so one large entry can end the
                            // whole archive.
                            if (buf.size() > MAX_ENTRY || total > MAX_TOTAL) { littleEnough = false; break }
                        }
                        // Once over the total, the partly read entry is dropped and reading stops.
                        if (total > MAX_TOTAL) { skipped += "archive too large: rest ignored"; break }
                        when {
                            !littleEnough -> skipped += "$baseName: too large for a chart"
                            !valid(buf.toByteArray()) -> skipped += "$baseName: not a readable chart"
                            else -> out += dosName(baseName) to buf.toByteArray()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Charts read before the damage are kept; the reason is recorded.
            skipped += "damaged archive (${e.javaClass.simpleName}): stopped there"
        }
        return Read(out, skipped)
    }

    /** One entry per chart, under its name as given. */
    fun write(out: OutputStream, charts: List<Pair<String, ByteArray>>) {
        ZipOutputStream(out).use { zos ->
            for ((name, bytes) in charts) {
                // A repeated name makes putNextEntry throw ZipException, so names should be
                // distinct, for instance through freeName.
                zos.putNextEntry(ZipEntry(name))
                zos.write(bytes)
                zos.closeEntry()
            }
        }
    }
}
