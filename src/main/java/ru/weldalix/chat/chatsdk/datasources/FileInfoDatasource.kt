package ru.weldalix.chat.chatsdk.datasources

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import ru.weldalix.chat.chatsdk.ui.FileInfo

internal class FileInfoDatasource(
    private val applicationContext: Context
) : IFileInfoDatasource {
    override fun getFileInfo(uri: Uri): FileInfo? {
        val cr = applicationContext.contentResolver
        // use closes the cursor even on the early return. A null cursor means the uri could not be
        // queried, reported as null.
        val info = cr.query(uri, null, null, null, null).use { metaCursor ->
            if (metaCursor == null) return null
            val sizeIndex: Int = metaCursor.getColumnIndex(OpenableColumns.SIZE)
            val nameIndex: Int = metaCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // Only the first row is read, using the standard OpenableColumns size and display
            // name. No row or a missing column is reported as null too.
            if (!metaCursor.moveToFirst() || sizeIndex < 0 || nameIndex < 0) return null
            val size = metaCursor.getLong(sizeIndex)
            FileInfo(uri, metaCursor.getString(nameIndex), size, cr.getType(uri))
        }
        return info
    }
}
