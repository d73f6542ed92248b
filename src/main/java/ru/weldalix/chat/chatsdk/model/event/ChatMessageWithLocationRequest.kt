/*
 * A ChatMessage subtype with no fields of its own; it differs from a plain message only by
 * reporting MESSAGE_REQUEST_LOCATION as its type.
 */
package ru.weldalix.chat.chatsdk.model.event

import java.util.Date
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection

/**
 * Operator message that asks the visitor to share the location.
 */
class ChatMessageWithLocationRequest : ChatMessage {

    constructor(
        eventTimestamp: Date?,
        direction: ChatDialogEventDirection?,
        text: String?,
        isHtml: Boolean,
        reply: ChatReplyRequest?
    ) : super(eventTimestamp, direction, text, isHtml, reply)

    constructor(message: ChatMessageWithLocationRequest) : super(message)

    /**
     * This type tag is the only thing that sets this message apart from a plain ChatMessage.
     */
    override fun getType(): EventType = EventType.MESSAGE_REQUEST_LOCATION

    /**
     * Copies through the copy constructor, so the copy stays this subtype and keeps its type tag.
     */
    override fun clone(): Any = ChatMessageWithLocationRequest(this)
}
