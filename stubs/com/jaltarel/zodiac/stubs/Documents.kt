/*
 * Stand-in for a file manager's documents provider (the host's part): serves files of this
 * machine as content:// Uris, with their display name and size, for reading and for writing.
 * The start and the tests hand charts to MainActivity through it, and receive saved files.
 */
package com.jaltarel.zodiac.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import java.io.File

class Documents : ContentProvider() {
    override fun onCreate() = true

    private fun file(uri: Uri) = File(uri.path!!)

    override fun getType(uri: Uri) =
        if (uri.path!!.lowercase().endsWith(".zip")) "application/zip" else "application/octet-stream"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf<Any>(file(uri).name, file(uri).length()))
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "documents.standin"

        /** Registers the provider with Robolectric; call once per test or start. */
        fun install() { Robolectric.setupContentProvider(Documents::class.java, AUTHORITY) }

        fun uri(f: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(f.absolutePath).build()

        /** The intent a file manager sends when a file is opened in the app. */
        fun view(f: File) = Intent(Intent.ACTION_VIEW, uri(f)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
