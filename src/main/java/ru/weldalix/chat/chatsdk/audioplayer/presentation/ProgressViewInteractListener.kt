package ru.weldalix.chat.chatsdk.audioplayer.presentation

/**
 * User dragging of the progress view: start, each change, finish.
 */
interface ProgressViewInteractListener {
    fun onStartChangeProgress()

    fun onProgressChange(progress: Int)

    fun onFinishChangeProgress()
}
