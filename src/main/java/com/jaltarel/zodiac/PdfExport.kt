package com.jaltarel.zodiac

import android.content.Context
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import com.jaltarel.zodiac.engine.Chart
import com.jaltarel.zodiac.modern.BirthInput
import com.jaltarel.zodiac.modern.Report
import java.io.File

object PdfExport {

    /**
     * Must equal the authority PdfProvider is registered under, or uri() links resolve to nothing.
     */
    const val AUTHORITY = "com.jaltarel.zodiac.pdf"

    /** Render the report to a PDF in cacheDir/pdf. Older PDFs are purged first (only the most
     *  recent is kept), and the file is named by [fileName]. */
    fun write(ctx: Context, c: Chart, houseSystem: String, version: Int): File {
        val doc = PdfDocument()
        // Closed also when drawing or writing throws, so its pages are released.
        try {
            // A single page of 595×842 points, which is A4 at 72 points per inch.
            val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
            val symbols = Typeface.createFromAsset(ctx.assets, "fonts/NotoSansSymbols.ttf")
            Report(c, houseSystem, version).draw(AndroidVg(page.canvas, symbols))
            doc.finishPage(page)
            val dir = File(ctx.cacheDir, "pdf").apply { mkdirs() }
            // Purge older PDFs so only the latest report remains.
            dir.listFiles()?.forEach { it.delete() }
            // The purge runs first, so a previous file with the same name is already gone. Every
            // other file in pdf/ is removed too.
            val f = File(dir, fileName(c))
            f.outputStream().use { doc.writeTo(it) }
            return f
        } finally {
            doc.close()
        }
    }

    /** PDF file name from the birth name, "Horoscope" when BirthInput yields the generic "CHART". */
    fun fileName(c: Chart): String {
        // The result becomes a URI path segment and must not contain '/', or PdfProvider will not
        // resolve it.
        val base = BirthInput.fileName(c.h.name)
        return "${if (base == "CHART") "Horoscope" else base}.pdf"
    }

    /** Content URI for a cached PDF, served by [PdfProvider]. */
    fun uri(f: File): Uri = Uri.parse("content://$AUTHORITY/${Uri.encode(f.name)}")
}
