package ru.weldalix.chat.chatsdk.model.event

import java.util.Date

import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile

/**
 * An object that stores information about an event with a text message with attached files.
 */
open class ChatMessageWithAttachment : ChatMessage {
    /**
     * Constructs a new ChatMessageWithAttachment with the specified properties.
     *
     * @param eventTimestamp The time when the event occurred
     * @param direction      The direction of the message
     * @param text           The text of the message
     * @param file           The file attached to the message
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
    ) : super(eventTimestamp, direction, text, isHtml, reply) {
        this.file = file
    }

    /**
     * Constructs a ChatMessageWithAttachment as a copy of the given ChatMessageWithAttachment.
     *
     * @param message The ChatMessageWithAttachment to create a copy of
     */
    constructor(message: ChatMessageWithAttachment) : super(message) {
        try {
            // Copies the attached file too, so the copy never shares a ChatFile with the original.
            // A null file stays null.
            file = message.file?.clone() as ChatFile?
        } catch (e: CloneNotSupportedException) {
            // Wrapped as unchecked so this copy constructor needs no throws clause.
            throw RuntimeException(e)
        }
    }

    override fun getType(): EventType {
        return EventType.MESSAGE_ATTACHMENT_FILE
    }

    /**
     * The file attached to the message
     */
    var file: ChatFile? = null

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return ChatMessageWithAttachment(this)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Compares exact classes, so a ChatMessageWithImage never equals a
        // ChatMessageWithAttachment with the same fields, and equals stays symmetric.
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        val that = other as ChatMessageWithAttachment
        return if (file != null) file == that.file else that.file == null
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // A null file adds 0, which keeps the hash consistent with equals, where two null files
        // are equal.
        result = 31 * result + if (file != null) file.hashCode() else 0
        return result
    }
}
