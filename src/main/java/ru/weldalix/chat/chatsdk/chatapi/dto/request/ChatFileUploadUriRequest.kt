/*
 * An OkHttp request body that streams content-resolver data for a chat upload and reports percent
 * progress to an UploadCallback. A missing type, name or size is filled in from query, which reads
 * one column of the uri's row. writeTo drives the callback: progress after each buffer, then
 * onFinish on success, or onError before an IOException is rethrown.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.request

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.IOException
import java.net.URLConnection

/**
 * Streams the content behind uri as the upload body and reports the progress to callback. Type,
 * name and size are asked of the content resolver when not given.
 */
class ChatFileUploadUriRequest @JvmOverloads constructor(
    private val contentResolver: ContentResolver,
    private val uri: Uri,
    private val callback: UploadCallback,
    private val mediaType: MediaType? = null,
    fileName: String? = null,
    private val size: Long = -1
) : RequestBody() {

    /**
     * The name falls back in order: the explicit name, the provider's display name, the uri's last
     * path segment, then "file".
     */
    val fileName: String = fileName ?: query(OpenableColumns.DISPLAY_NAME) ?: uri.lastPathSegment ?: "file"

    override fun contentType(): MediaType? = mediaType
        ?: (contentResolver.getType(uri) ?: URLConnection.guessContentTypeFromName(fileName))
            ?.let { MediaType.parse(it) }

    /**
     * Returning -1 tells OkHttp that the length is unknown. A negative size argument means the
     * length is taken from the provider.
     */
    override fun contentLength(): Long =
        if (size >= 0) size else query(OpenableColumns.SIZE)?.toLongOrNull() ?: -1

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        try {
            val input = contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
            input.use {
                val buffer = ByteArray(8192)
                var sent = 0L
                while (true) {
                    val read = it.read(buffer)
                    if (read == -1) break
                    sink.write(buffer, 0, read)
                    sent += read
                    // Progress is skipped when the length is unknown or zero. For example, 4096
                    // bytes sent of 16384 gives 25.
                    if (total > 0) callback.onProgressUpdate((sent * 100 / total).toInt())
                }
            }
        } catch (e: IOException) {
            callback.onError()
            // The exception is rethrown so that OkHttp fails the call after the callback has been
            // told.
            throw e
        }
        callback.onFinish()
    }

    /**
     * Any provider failure or an empty cursor yields null, so callers fall through to their
     * defaults.
     */
    private fun query(column: String): String? = try {
        contentResolver.query(uri, arrayOf(column), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    } catch (e: Exception) {
        null
    }
}
