/*
 * Checks the PDF export of the modern interface. Share PDF hands out a content Uri from the app's
 * own provider, and Save PDF copies the cached file to a document chosen through the Documents
 * provider. The provider serves only existing files of its cache folder, and only for reading.
 * withChart restores a saved chart on the MORE page so both buttons have a chart to export.
 */
package com.jaltarel.zodiac

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.jaltarel.zodiac.Host.click
import com.jaltarel.zodiac.engine.Horoscope
import com.jaltarel.zodiac.stubs.Documents
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfTest {
    private val a = Host.start("night").get()
    private val ui = Host.modern(a)

    /**
     * Writes the chart file and restores it through ui.restore with Placidus on the MORE page,
     * skipping the New form.
     */
    private fun withChart() {
        a.writeHoroscope("ANA.HOR", Horoscope("Ana", "Zagreb", "03/07/1990", "14.05", 1, "015:58", 1, "45:49", "", 1, "1", 1).toHor())
        ui.restore(Horoscope.fromHor(a.readHoroscope("ANA.HOR")!!), "Placidus", "MORE")
    }

    private fun read(u: Uri) = a.contentResolver.openInputStream(u)!!.use { it.readBytes() }

    @Test fun shareSendsTheProvidersPdfOfTheChart() {
        withChart()
        click(ui.root, "Share PDF")
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The Uri names the file after the chart's file name, with .pdf in place of .HOR.
        assertEquals("content://com.jaltarel.zodiac.pdf/ANA.pdf", uri.toString())
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text.
        val pdf = String(read(uri), Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-") && pdf.trimEnd().endsWith("%%EOF"))
        // A 595 by 842 point media box is an A4 page, and the image subtype shows the chart is
        // embedded as a picture.
        assertTrue(pdf.contains("/MediaBox [0 0 595 842]") && pdf.contains("/Subtype /Image"))
    }

    @Test fun saveWritesTheSameBytesToThePickedDocument() {
        withChart()
        // Installing the Documents provider lets the result Uri be opened for writing.
        Documents.install()
        click(ui.root, "Save PDF")
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.action)
        val target = File.createTempFile("saved", ".pdf")
        // Feeds the picker's result back by hand, as the system would after a file is chosen.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Documents.uri(target)))
        Host.idle()
        // The saved bytes must equal the cached PDF that the share path uses.
        assertArrayEquals(File(a.cacheDir, "pdf/ANA.pdf").readBytes(), target.readBytes())
        assertEquals("PDF saved", ShadowToast.getTextOfLatestToast())
    }

    /**
     * With no chart restored, Share PDF only shows a toast and starts nothing.
     */
    @Test fun noChartYet() {
        click(ui.root, "More"); click(ui.root, "Share PDF")
        assertEquals("Cast a chart first", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun providerRules() {
        // A 7-byte file inside pdf/ is the allowed case, and a hidden file beside that folder is a
        // refused case.
        File(a.cacheDir, "pdf").mkdirs(); File(a.cacheDir, "pdf/A.pdf").writeBytes(ByteArray(7))
        File(a.cacheDir, ".hidden").writeBytes(ByteArray(1))
        val uri = Uri.parse("content://${PdfExport.AUTHORITY}/A.pdf")
        a.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("A.pdf", it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(7L, it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
        assertEquals(7, read(uri).size)
        // Opening for writing is refused with a SecurityException.
        assertTrue(runCatching { a.contentResolver.openOutputStream(uri) }.exceptionOrNull() is SecurityException)
        // An encoded parent step, a file outside pdf/ and a missing file each give a null query
        // and a FileNotFoundException on open.
        for (bad in listOf("..%2F.hidden", ".hidden", "B.pdf")) {
            val u = Uri.parse("content://${PdfExport.AUTHORITY}/$bad")
            assertNull(a.contentResolver.query(u, null, null, null, null))
            assertTrue(runCatching { read(u) }.exceptionOrNull() is FileNotFoundException)
        }
    }
}
