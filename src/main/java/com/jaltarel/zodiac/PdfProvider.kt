package com.jaltarel.zodiac

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/** Exposes the cached PDFs under cacheDir/pdf to other apps through a content:// URI, read-only
 *  and scoped to single-segment names in that directory. */
class PdfProvider : ContentProvider() {

    override fun onCreate() = true

    /** Resolve a single-segment name under cacheDir/pdf; null if it isn't one of our files. */
    private fun file(uri: Uri): File? {
        val name = uri.lastPathSegment ?: return null
        // lastPathSegment is decoded, so an encoded '/' can appear here. Rejecting it and any
        // leading '.' keeps lookups inside pdf/ and rules out "..".
        if (name.contains('/') || name.startsWith(".")) return null
        // Directories and missing names give null.
        return File(File(context!!.cacheDir, "pdf"), name).takeIf { it.isFile }
    }

    /**
     * The type comes from the suffix alone, so it is answered even for files that do not exist.
     */
    override fun getType(uri: Uri) =
        if (uri.toString().endsWith(".zip")) "application/zip" else "application/pdf"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Only the exact mode "r" is accepted. "rw", "w" and "rt" all throw.
        if (mode != "r") throw SecurityException("read only")
        return ParcelFileDescriptor.open(file(uri) ?: throw FileNotFoundException(uri.toString()),
            ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       args: Array<out String>?, sort: String?): Cursor? {
        // An unknown file gives a null cursor rather than an exception.
        val f = file(uri) ?: return null
        // A null projection means name and size. Any other requested column is answered with null.
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(cols).apply {
            addRow(cols.map {
                when (it) { OpenableColumns.DISPLAY_NAME -> f.name; OpenableColumns.SIZE -> f.length(); else -> null }
            })
        }
    }

    /**
     * Writes through the provider are ignored.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
