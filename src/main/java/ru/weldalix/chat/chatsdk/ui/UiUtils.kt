package ru.weldalix.chat.chatsdk.ui

import java.util.Locale

object UiUtils {

    /**
     * Formats a duration as minutes and seconds, e.g. 65000 ms as "1:05".
     */
    @JvmStatic
    fun getElapsedTime(millis: Long): String {
        val seconds = millis / 1000
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
    }

    @JvmStatic
    fun getElapsedTime(millis: Int): String = getElapsedTime(millis.toLong())
}
