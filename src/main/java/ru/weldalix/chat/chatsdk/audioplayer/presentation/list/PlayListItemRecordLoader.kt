package ru.weldalix.chat.chatsdk.audioplayer.presentation.list

import ru.weldalix.chat.chatsdk.audioplayer.presentation.MediaSource

/**
 * Obtains the record of a list item and reports the result to its callback.
 */
interface PlayListItemRecordLoader {
    val durationMillis: Int

    /**
     * @return true when the callback reports the record, false when the one already held can play
     */
    fun onPlayFired(): Boolean

    /**
     * A new callback at once receives the current state: loaded, failed or loading.
     */
    fun setCallback(callback: Callback?)

    fun onViewFirstTimeBound()

    interface Callback {
        fun onStartLoad()

        fun onSuccess(mediaSource: MediaSource)

        fun onError(error: Exception)
    }
}
