/*
 * Formats a chat event's timestamp in the date-divider style and writes it into a given TextView.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.content.Context
import android.widget.TextView

import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.util.ext.toDateDividerFormat

internal class ChatDateTimestampBinder {

    /**
     * ChatDateBinder calls this with ChatDate items.
     */
    fun bind(context: Context, chatEvent: ChatEvent, messageTimestampView: TextView) {
        val timestamp = chatEvent.eventTimestamp
        messageTimestampView.text = timestamp.toDateDividerFormat(context)
    }

}
