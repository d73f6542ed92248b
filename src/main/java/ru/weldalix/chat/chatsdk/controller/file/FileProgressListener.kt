package ru.weldalix.chat.chatsdk.controller.file

/**
 * Listener of one download. removeSelf detaches it, unless another listener has replaced it.
 */
abstract class FileProgressListener(private val chatDownloadingFile: ChatDownloadingFile) {

    abstract fun onProgress(chatDownloadingFile: ChatDownloadingFile)

    abstract fun onError(chatDownloadingFile: ChatDownloadingFile)

    abstract fun onFinish(chatDownloadingFile: ChatDownloadingFile)

    open fun removeSelf() {
        if (chatDownloadingFile.progressListener === this) {
            chatDownloadingFile.progressListener = null
        }
    }
}
