/*
 * Turns a date into the text of the day separator label through the toDateDividerFormat extension,
 * using the context held by this object.
 */
package ru.weldalix.chat.chatsdk.datasources

import android.content.Context
import ru.weldalix.chat.chatsdk.util.ext.toDateDividerFormat
import java.util.Date

/**
 * Format in new separator between days
 */
internal class DateDividerFormatDataSource(private val appContext: Context) : IDateDividerFormatDataSource {

    override fun formatDateForDivider(date: Date): String = date.toDateDividerFormat(appContext)
}
