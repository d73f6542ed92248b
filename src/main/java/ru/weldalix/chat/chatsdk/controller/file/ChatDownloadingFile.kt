package ru.weldalix.chat.chatsdk.controller.file

/**
 * State of one file download to localPath: bytes loaded of size, finished or failed. The listener
 * hears each change on the main thread.
 */
class ChatDownloadingFile(val localPath: String, var size: Long) {
    var progressListener: FileProgressListener? = null
    var loaded = 0L
    var isDownloaded = false
    var isError = false
}
