package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.content.Context
import android.text.format.DateFormat
import android.widget.TextView

import ru.weldalix.chat.chatsdk.model.event.ChatEvent

internal class ChatMessageTimestampBinder {

    /**
     * Shows the event's time in the device's 12 or 24 hour format; with showDate, the date comes
     * first.
     */
    fun bind(context: Context, chatEvent: ChatEvent, timestampView: TextView, showDate: Boolean = true) {
        val timestamp = chatEvent.eventTimestamp
        val time = DateFormat.getTimeFormat(context).format(timestamp)
        timestampView.text = if (showDate) DateFormat.getDateFormat(context).format(timestamp) + " " + time else time
    }
}
