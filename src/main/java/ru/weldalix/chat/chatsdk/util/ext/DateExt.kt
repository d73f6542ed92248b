/*
 * Builds the label for a chat date divider. The current day shows the "today" string, and other
 * days show the day of month and the month name. When Utils reports debug mode for the divider, an
 * HH:mm:ss time is appended.
 */
package ru.weldalix.chat.chatsdk.util.ext

import android.content.Context
import android.text.format.DateUtils

import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.util.Utils

internal fun Date.toDateDividerFormat(context: Context): String {
    val isDatesDebugMode = Utils.isDateDividerInDebugMode(context)
    val calendar = Calendar.getInstance()
    calendar.time = this
    return when {
        DateUtils.isToday(this.time) && !isDatesDebugMode -> context.getToday()
        DateUtils.isToday(this.time) && isDatesDebugMode -> context.getToday() + " " + calendar.time.getDayTime()
        // Example: 5 March at 14:03:09 in debug mode gives "5 March 14:03:09" on an English
        // locale, and "5 March" without debug mode.
        isDatesDebugMode -> calendar.getDayOfMonth() + " " + calendar.time.getDayTime()
        else -> calendar.getDayOfMonth()
    }
}

private fun Context.getToday(): String = getString(R.string.nchat_today)

private fun Date.getDayTime(): String {
    val format = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    return format.format(this)
}

private fun Calendar.getDayOfMonth(): String {
    // MONTH is zero-based, which matches the months array index, so January (0) reads months[0].
    // Month names follow the default locale.
    return this[Calendar.DAY_OF_MONTH].toString() + " " + DateFormatSymbols.getInstance().months[this[Calendar.MONTH]]
}
