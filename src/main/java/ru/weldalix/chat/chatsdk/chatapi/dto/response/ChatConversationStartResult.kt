/*
 * Ids of the visitor, conversation and showcase, plus the event returned when a conversation
 * starts. It is a data class, so it compares by value.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.response

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent

data class ChatConversationStartResult(
    val visitorId: Long,
    val conversationId: Long,
    val showcaseId: Long,
    val event: ChatDialogEvent
)
