package ru.weldalix.chat.chatsdk.model.event

import java.util.Date

import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile

/**
 * An object that stores information about an event with a text message and attached image.
 */
open class ChatMessageWithImage : ChatMessageWithAttachment {
    /**
     * Constructs a new ChatMessageWithImage with the specified properties.
     *
     * @param eventTimestamp The time when the event occurred
     * @param direction      The direction of the message
     * @param text           The text of the message
     * @param file           The image attached to the message
     * @param isHtml         Is an HTML message
     * @param reply          The message the current one responds to
     */
    constructor(
        eventTimestamp: Date?,
        direction: ChatDialogEventDirection?,
        text: String?,
        file: ChatFile?,
        isHtml: Boolean,
        reply: ChatReplyRequest?
    ) : super(eventTimestamp, direction, text, file, isHtml, reply) {
    }

    /**
     * Constructs a ChatMessageWithImage as a copy of the given ChatMessageWithImage.
     *
     * @param message The ChatMessageWithImage to create a copy of
     */
    constructor(message: ChatMessageWithImage) : super(message)

    /**
     * Only the event type differs from the parent. The image is kept in the inherited file
     * property.
     */
    override fun getType(): EventType {
        return EventType.MESSAGE_ATTACHMENT_IMAGE
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        // Overridden so a clone stays a ChatMessageWithImage. The parent's clone would build a
        // ChatMessageWithAttachment, which then would not equal this message because of the
        // exact-class check.
        return ChatMessageWithImage(this)
    }
}
