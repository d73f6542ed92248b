package ru.weldalix.chat.chatsdk.audioplayer.presentation

import android.media.MediaPlayer

/**
 * A playable record: gives each play session a new MediaPlayer and sets the record as its data.
 */
interface MediaSource {
    fun onStartNewSession(): MediaPlayer

    @Throws(StartPlayException::class)
    fun setDataSource(mediaPlayer: MediaPlayer)
}
