package ru.weldalix.chat.chatsdk.chatapi.model.push

import java.util.Date

/**
 * The details of the socket frame CONVERSATION_MESSAGE_STATUS_UPDATE: the newest event of each
 * side whose delivery or reading changed.
 */
class ChatMessageStatusPushEvent(
    val operatorEvent: DialogEventSmall?,
    val visitorEvent: DialogEventSmall?
) {
    class DialogEventSmall(
        val id: Long,
        val deliverTimestamp: Date?,
        val readTimestamp: Date?
    )
}
