// A stand-in for Android's external storage documents provider ("com.android.externalstorage.documents")
// over a folder of this machine (StorageStub.root), for tests and the start. A plain ContentProvider, not a
// DocumentsProvider: Robolectric calls the 5-argument query, which DocumentsProvider forbids.
package com.dordevex.vkbackup.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.net.URLConnection

class StorageStub : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        lateinit var root: File

        fun docId(f: File) = "primary:" + f.absoluteFile.relativeTo(root.absoluteFile).invariantSeparatorsPath
        fun file(uri: Uri) = File(root, DocumentsContract.getDocumentId(uri).substringAfter(':'))
        fun treeUri(dir: File): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, docId(dir))
    }

    private fun mime(f: File) = if (f.isDirectory) Document.MIME_TYPE_DIR
        else URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream"

    private fun flags(f: File) = when {
        !f.canWrite() -> 0
        f.isDirectory -> Document.FLAG_DIR_SUPPORTS_CREATE or Document.FLAG_SUPPORTS_DELETE
        else -> Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor {
        val cols = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE)
        val f = file(uri)
        val files = if (uri.lastPathSegment == "children") f.listFiles().orEmpty().toList() else listOf(f)
        val c = MatrixCursor(cols)
        for (x in files.filter { it.exists() })
            c.addRow(cols.map {
                when (it) {
                    Document.COLUMN_DOCUMENT_ID -> docId(x)
                    Document.COLUMN_DISPLAY_NAME -> x.name
                    Document.COLUMN_MIME_TYPE -> mime(x)
                    Document.COLUMN_LAST_MODIFIED -> x.lastModified()
                    Document.COLUMN_FLAGS -> flags(x)
                    Document.COLUMN_SIZE -> x.length()
                    else -> null
                }
            })
        return c
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val uri = extras!!.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
        val f = file(uri)
        when (method) {
            "android:createDocument" -> {
                val n = File(f, extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
                // A name that already exists is kept, and its URI is returned. The platform's
                // external storage provider instead makes the name unique, for example by adding a
                // number.
                if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) n.mkdir() else n.createNewFile()
                return Bundle().apply {
                    putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, docId(n)))
                }
            }
            "android:deleteDocument" -> f.deleteRecursively()
        }
        return null
    }

    override fun getType(uri: Uri) = mime(file(uri))
    /**
     * Here insert, update and delete do nothing and give null or 0, where the platform's
     * DocumentsProvider throws UnsupportedOperationException for them.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
