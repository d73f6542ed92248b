package ru.weldalix.chat.chatsdk.ui.inputview

/**
 * Input view that reacts to the start, stop and failure of a recording.
 */
interface RecordingView {

    fun onRecordStart()

    fun onRecordStop()

    fun onRecordError(exception: Exception)
}
