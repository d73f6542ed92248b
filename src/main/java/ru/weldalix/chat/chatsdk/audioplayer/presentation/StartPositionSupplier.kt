/*
 * Chooses where play starts, in milliseconds, from the play duration it is given.
 */
package ru.weldalix.chat.chatsdk.audioplayer.presentation

interface StartPositionSupplier {
    fun getStartPosition(playDurationMillis: Int): Int
}
