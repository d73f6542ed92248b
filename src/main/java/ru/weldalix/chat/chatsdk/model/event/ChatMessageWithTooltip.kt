/*
 * A ChatMessage subtype that adds an optional tooltip text.
 */
package ru.weldalix.chat.chatsdk.model.event

import java.util.Date
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection

/**
 * Operator message with a tooltip text shown on it.
 */
class ChatMessageWithTooltip : ChatMessage {

    var tooltipText: String? = null

    constructor(
        eventTimestamp: Date?,
        direction: ChatDialogEventDirection?,
        text: String?,
        isHtml: Boolean,
        reply: ChatReplyRequest?
    ) : super(eventTimestamp, direction, text, isHtml, reply)

    constructor(message: ChatMessageWithTooltip) : super(message) {
        tooltipText = message.tooltipText
    }

    /**
     * This type tag sets the message apart from a plain ChatMessage.
     */
    override fun getType(): EventType = EventType.MESSAGE_TOOLTIP

    /**
     * Goes through the copy constructor, so tooltipText is copied along with the base fields.
     */
    override fun clone(): Any = ChatMessageWithTooltip(this)
}
