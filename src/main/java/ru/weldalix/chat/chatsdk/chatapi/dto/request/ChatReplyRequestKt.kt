/*
 * Builds a ChatReplyRequest from a dialog event by copying the event's conversation and account
 * ids and its reply's direction, type and view.
 */
@file:JvmName("ChatReplyRequestKt")

package ru.weldalix.chat.chatsdk.chatapi.dto.request

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection

/**
 * The eventId comes from replyId, not from the event itself, and accessibleInHistory is always
 * true here.
 */
fun setChatReplyRequest(event: ChatDialogEvent, replyId: Long?): ChatReplyRequest {
    val currentReply = event.reply
    return ChatReplyRequest(
        eventId = replyId,
        conversationId = event.conversationId,
        accessibleInHistory = true,
        direction = currentReply?.direction ?: ChatDialogEventDirection.NONE,
        accountId = event.accountId,
        type = currentReply?.type,
        view = currentReply?.view
    )
}
