/*
 * Carries a reply to a chat dialog event: event, conversation and account ids, direction, type,
 * view and whether it is accessible in history.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.request

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventType

/**
 * Callers must always pass direction, type and view because they have no defaults; only direction
 * cannot be null.
 */
data class ChatReplyRequest(
    val eventId: Long? = null,
    val conversationId: Long? = null,
    val accessibleInHistory: Boolean = false,
    val direction: ChatDialogEventDirection,
    val accountId: Long? = null,
    val type: ChatDialogEventType?,
    val view: ChatDialogEvent?
)
