package ru.weldalix.chat.chatsdk.audiorecord

import java.io.IOException

import ru.weldalix.chat.chatsdk.ui.FileInfo

/**
 * Contract shared by streaming and file-based voice recorders.
 */
interface VoiceRecorder {

    /**
     * Start recording.
     * @throws IOException if can't start recording
     */
    @Throws(IOException::class)
    fun start(onSuccess: () -> Unit, onError: (Exception) -> Unit)

    /**
     * Cancel current record
     */
    fun cancel()

    /**
     * @return <code>true</code> if record is active else <code>false</code>.
     */
    val isRecording: Boolean

    /**
     * @return null for in-place recorders (when record immediately goes in streaming to the server) or
     * result file info for cached-and-then-uploading recorders.
     */
    @Throws(Exception::class)
    fun getResultFileInfo(): FileInfo? {
        // The default suits recorders that stream audio to the server while recording.
        return null
    }

    /**
     * Optional. By default error text is ignored.
     */
    fun setErrorListener(errorListener: (String) -> Unit) {

    }
}
