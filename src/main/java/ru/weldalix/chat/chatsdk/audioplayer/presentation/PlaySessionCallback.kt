package ru.weldalix.chat.chatsdk.audioplayer.presentation

/**
 * Control of the prepared media that a play session drives, plus the listener that the media calls
 * when it plays to the end.
 */
abstract class PlaySessionCallback {

    private var onCompleteListener: Runnable? = null

    abstract fun getDurationMillis(): Int

    /**
     * @return false when a new session was started instead of playing this one
     */
    abstract fun startPlayFrom(positionMillis: Int): Boolean

    abstract fun pause()

    fun setOnCompleteListener(listener: Runnable?) {
        onCompleteListener = listener
    }

    fun getOnCompleteListener(): Runnable? = onCompleteListener
}
