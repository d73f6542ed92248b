/*
 * A ChatMessage subtype that adds a details text and whether that text is expanded. Its copy
 * constructor and clone carry both fields over, so a copy keeps the same state.
 */
package ru.weldalix.chat.chatsdk.model.event

import java.util.Date
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection

/**
 * Operator message with details that the user can expand under the text.
 */
class ChatMessageWithDetails : ChatMessage {

    var details: String? = null
    /**
     * Starts collapsed; the copy constructor keeps it, so a cloned message is shown the same way.
     */
    var isExpanded = false

    constructor(
        eventTimestamp: Date?,
        direction: ChatDialogEventDirection?,
        text: String?,
        isHtml: Boolean,
        reply: ChatReplyRequest?
    ) : super(eventTimestamp, direction, text, isHtml, reply)

    constructor(message: ChatMessageWithDetails) : super(message) {
        details = message.details
        isExpanded = message.isExpanded
    }

    override fun getType(): EventType = EventType.MESSAGE_DETAILS

    /**
     * Goes through the copy constructor, so details and isExpanded are copied along with the base
     * fields.
     */
    override fun clone(): Any = ChatMessageWithDetails(this)
}
