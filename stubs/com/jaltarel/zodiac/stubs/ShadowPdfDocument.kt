/*
 * Stand-in for Android's PDF backend, which Robolectric lacks: a shadow of
 * android.graphics.pdf.PdfDocument whose pages draw on bitmap canvases (native graphics) and
 * whose writeTo writes a valid PDF holding each page as an image. Registered for the tests and
 * the start in src/test/resources/robolectric.properties.
 */
package com.jaltarel.zodiac.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream

/**
 * Keeps each page as a white bitmap SCALE times the page size, with its canvas scaled back to page
 * units, and writeTo emits each finished page as one compressed RGB image, where Android writes
 * vector PDF content.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Pair<PdfDocument.PageInfo, Bitmap>? = null

    @Implementation protected fun __constructor__() {}

    @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(current == null) { "a page is not finished" }
        val bmp = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        current = info to bmp
        val canvas = Canvas(bmp).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
    }

    /**
     * The page argument is ignored and the current page is finished, where Android throws for a
     * page that is not the current one.
     */
    @Implementation fun finishPage(page: PdfDocument.Page) {
        pages += current ?: throw IllegalStateException("no page started")
        current = null
    }

    @Implementation fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    /**
     * Android makes later calls throw after close; here the document stays usable.
     */
    @Implementation fun close() { pages.clear(); current = null }

    /** A PDF of one image per page: catalog, page tree, then page, content and image a page. */
    @Implementation fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: ByteArray) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n".toByteArray()); pdf.write(body); pdf.write("\nendobj\n".toByteArray())
        }
        fun stream(dict: String, data: ByteArray) =
            "<< $dict /Length ${data.size} >>\nstream\n".toByteArray() + data + "\nendstream".toByteArray()
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
        val kids = pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }
        obj("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>".toByteArray())
        for ((i, p) in pages.withIndex()) {
            val (info, bmp) = p
            val w = info.pageWidth; val h = info.pageHeight; val n = 3 + i * 3
            obj(("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${n + 2} 0 R >> >> " +
                "/Contents ${n + 1} 0 R >>").toByteArray())
            obj(stream("", "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray()))
            val rgb = ByteArrayOutputStream()
            DeflaterOutputStream(rgb).use { z ->
                val row = IntArray(bmp.width)
                for (y in 0 until bmp.height) {
                    bmp.getPixels(row, 0, bmp.width, 0, y, bmp.width, 1)
                    for (c in row) { z.write(c shr 16 and 0xFF); z.write(c shr 8 and 0xFF); z.write(c and 0xFF) }
                }
            }
            obj(stream("/Type /XObject /Subtype /Image /Width ${bmp.width} /Height ${bmp.height} " +
                "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb.toByteArray()))
        }
        val xref = pdf.size()
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        for (o in offsets) pdf.write("%010d 00000 n \n".format(o).toByteArray())
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }

    companion object { const val SCALE = 2 }
}
