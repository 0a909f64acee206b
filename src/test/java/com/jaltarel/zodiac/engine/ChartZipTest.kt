/*
 * Unit tests for ChartZip. A written archive reads back the same charts. Unsafe, oversized or
 * unreadable entries are skipped with reasons, while entries without a .HOR name are dropped
 * silently. File names reduce to upper-case eight-character .HOR names, with numbered variants
 * when a name is taken.
 */
package com.jaltarel.zodiac.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ChartZipTest {
    private val chart = Horoscope("Ana", "", "03/07/1990", "14.05").toHor()

    /**
     * Builds a raw zip from name and byte pairs, bypassing ChartZip.write so that bad entries can
     * be made.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>) = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z -> for ((n, d) in entries) { z.putNextEntry(ZipEntry(n)); z.write(d); z.closeEntry() } }
    }.toByteArray()

    @Test fun writeThenRead() {
        val out = ByteArrayOutputStream()
        ChartZip.write(out, listOf("ANA.HOR" to chart, "BOB.HOR" to chart))
        val r = ChartZip.read(ByteArrayInputStream(out.toByteArray()))
        assertEquals(listOf("ANA.HOR", "BOB.HOR"), r.charts.map { it.first })
        assertTrue(r.charts.all { it.second.contentEquals(chart) } && r.skipped.isEmpty())
    }

    @Test fun refusals() {
        val r = ChartZip.read(ByteArrayInputStream(zip(
            "../evil.hor" to chart, "big.HOR" to ByteArray(ChartZip.MAX_ENTRY + 1) { 'a'.code.toByte() },
            "junk.HOR" to "no chart".toByteArray(), "notes.txt" to chart)))
        // The entry with a parent path is kept by its upper-cased name only. The .txt entry is
        // dropped without a reason, since skipped lists just three.
        assertEquals(listOf("EVIL.HOR"), r.charts.map { it.first })
        assertEquals(listOf("evil.hor: unsafe path, taken by its name only", "big.HOR: too large for a chart",
            "junk.HOR: not a readable chart"), r.skipped)
        // Cutting off the last 30 bytes and overwriting one byte yields a single skip reason that
        // starts with damaged archive.
        val damaged = zip("ANA.HOR" to chart).let { it.copyOf(it.size - 30) }.also { it[40] = 0x55 }
        assertTrue(ChartZip.read(ByteArrayInputStream(damaged)).skipped.single().startsWith("damaged archive"))
    }

    @Test fun namesAreDosNamesAndFreeNamesAvoidTakenOnes() {
        assertEquals("CESNJAK.HOR", ChartZip.dosName("dir/Češnjak.hor"))
        assertEquals("CHART.HOR", ChartZip.dosName("***.hor"))
        assertEquals("ABCDEFGH.HOR", ChartZip.dosName("abcdefghij.HOR"))
        // A taken name gets a numeric suffix while staying eight characters long: 1 to 9 replace
        // the last letter, and 10 replaces the last two.
        assertEquals("ABCDEFG1.HOR", ChartZip.freeName("ABCDEFGH.HOR", setOf("ABCDEFGH.HOR")))
        assertEquals("ABCDEF10.HOR", ChartZip.freeName("ABCDEFGH.HOR", setOf("ABCDEFGH.HOR") + (1..9).map { "ABCDEFG$it.HOR" }))
        assertEquals("ANA.HOR", ChartZip.freeName("ANA.HOR", setOf("BOB.HOR")))
    }
}
