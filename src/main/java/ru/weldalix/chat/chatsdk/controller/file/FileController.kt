/*
 * Downloads chat attachments with the chat API's HTTP client into a private folder and opens
 * finished files in another app. downloadFile starts an asynchronous request and records a
 * ChatDownloadingFile under the file id. write streams the body into a sink and updates size and
 * loaded. notify relays progress, finish and error to the entry's listener on the main thread.
 * openFile acts only on entries marked downloaded, while download is a separate blocking path that
 * writes to any sink without tracking.
 */
package ru.weldalix.chat.chatsdk.controller.file

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.config.RetrofitConfig
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile
import ru.weldalix.chat.chatsdk.util.Utils

/**
 * Downloads chat files into the app's files folder with the chat API's client, tracks each
 * download by file id, and opens a downloaded file in another app.
 */
class FileController(context: Context, val config: Config) {

    /**
     * Application context, so the controller holds no Activity; this is also why openFile adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private val context = context.applicationContext
    private val client = RetrofitConfig.getClient(context)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One entry per file id; a failed entry stays here until downloadFile replaces it.
     */
    private val downloadingFiles = HashMap<Long, ChatDownloadingFile>()

    fun getDownloadingFile(file: ChatFile): ChatDownloadingFile? = downloadingFiles[file.id]

    /**
     * Returns the download of this file that is running or done; a failed one is started again.
     */
    fun downloadFile(file: ChatFile, conversationId: Long): ChatDownloadingFile {
        // A running or finished download is returned as it is, so a repeated call starts no second
        // request; an entry with isError falls through and is replaced below.
        downloadingFiles[file.id]?.takeUnless { it.isError }?.let { return it }
        val dir = File(context.filesDir, DOWNLOADS_DIR).apply { mkdirs() }
        // The local name is the id plus the base name, e.g. id 42 and "docs/a.pdf" give
        // "42_a.pdf"; the id prefix keeps same-named files of different messages apart, and the
        // expected size starts at file.length.
        val downloadingFile = ChatDownloadingFile(File(dir, "${file.id}_${File(file.filename).name}").path, file.length)
        // Registered before the request is enqueued, so a listener attached to the returned object
        // receives every posted event.
        downloadingFiles[file.id] = downloadingFile
        client.newCall(Request.Builder().url(file.getURL(config, conversationId)).build()).enqueue(object : Callback {
            // A network failure deletes any partly written file and marks the entry as failed.
            override fun onFailure(call: Call, e: IOException) = onError(downloadingFile)

            override fun onResponse(call: Call, response: Response) {
                try {
                    // response.use closes the body even if write throws; FileOutputStream
                    // truncates any earlier content at the path.
                    response.use { write(it, DownloadSink { FileOutputStream(downloadingFile.localPath) }, downloadingFile) }
                    // Marked done only after every byte is written and both streams are closed.
                    downloadingFile.isDownloaded = true
                    notify(downloadingFile) { it.onFinish(downloadingFile) }
                } catch (e: Exception) {
                    onError(downloadingFile)
                }
            }
        })
        // Returned at once while the download runs in the background; the caller sets
        // progressListener on it to follow progress.
        return downloadingFile
    }

    /**
     * Blocking download of url into sink; throws on an HTTP error or a failed write.
     */
    fun download(url: String, sink: DownloadSink) {
        // execute blocks the calling thread, so this cannot run on the Android main thread; null
        // as the third argument means no progress is tracked.
        client.newCall(Request.Builder().url(url).build()).execute().use { write(it, sink, null) }
    }

    /**
     * Opens the downloaded copy of file with an app the user picks; does nothing before the
     * download has finished.
     */
    fun openFile(file: ChatFile) {
        // Returns quietly while the download is running, has failed or was never started.
        val downloadingFile = downloadingFiles[file.id]?.takeIf { it.isDownloaded } ?: return
        // Another app cannot read a path inside the private files folder, so the file is shared as
        // a content URI from the app's FileProvider.
        val uri = FileProvider.getUriForFile(
            context, Utils.getFileProviderAuthority(context), File(downloadingFile.localPath)
        )
        // The read grant lets the app the user picks open that content URI.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, file.mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK is needed because startActivity is called on an application context rather than
        // an Activity.
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun write(response: Response, sink: DownloadSink, downloadingFile: ChatDownloadingFile?) {
        // A non-2xx status, e.g. 404, throws before the sink is opened, so no local file is
        // created for it.
        if (!response.isSuccessful) throw IOException("Download failed with HTTP ${response.code()}")
        val body = response.body()!!
        // The server's length replaces the expected size only when known; contentLength is -1
        // without the header, which keeps file.length.
        if (downloadingFile != null && body.contentLength() > 0) downloadingFile.size = body.contentLength()
        body.byteStream().use { input ->
            sink.open().use { output ->
                val buffer = ByteArray(BUFFER_SIZE)
                // read returns -1 at end of stream, otherwise up to BUFFER_SIZE bytes per pass.
                var read = input.read(buffer)
                while (read != -1) {
                    output.write(buffer, 0, read)
                    if (downloadingFile != null) {
                        // loaded is the running total of bytes written, e.g. a 20000-byte body
                        // read in full buffers goes 8192, 16384, 20000.
                        downloadingFile.loaded += read
                        // Posts one progress event per buffer read.
                        notify(downloadingFile) { it.onProgress(downloadingFile) }
                    }
                    read = input.read(buffer)
                }
            }
        }
    }

    private fun onError(downloadingFile: ChatDownloadingFile) {
        // Removes any partly written file so a later retry starts from nothing.
        File(downloadingFile.localPath).delete()
        downloadingFile.isError = true
        notify(downloadingFile) { it.onError(downloadingFile) }
    }

    private fun notify(downloadingFile: ChatDownloadingFile, event: (FileProgressListener) -> Unit) {
        // The listener is read when the post runs, not when it is queued, so a listener removed in
        // between receives nothing.
        mainHandler.post { downloadingFile.progressListener?.let(event) }
    }

    companion object {
        private const val DOWNLOADS_DIR = "nchat_downloads"
        private const val BUFFER_SIZE = 8192
    }
}
