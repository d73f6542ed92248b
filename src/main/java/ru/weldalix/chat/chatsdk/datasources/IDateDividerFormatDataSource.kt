/*
 * Formats a date as the text of a date divider.
 */
package ru.weldalix.chat.chatsdk.datasources

import java.util.Date

internal interface IDateDividerFormatDataSource {
    fun formatDateForDivider(date: Date): String
}
