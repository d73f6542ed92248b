/*
 * Told of a play session's start with its duration in milliseconds, its completion, or an error.
 */
package ru.weldalix.chat.chatsdk.audioplayer.presentation

interface PlaySessionListener {
    fun onStart(durationMillis: Int)

    fun onCompleted()

    fun onError(error: Exception)
}
