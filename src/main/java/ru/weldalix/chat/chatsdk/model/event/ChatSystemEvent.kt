/*
 * Adds a notice text to a ChatEvent of type SYSTEM, passing true as the base's third argument
 * where ChatRecord passes false. The copy constructor and clone keep the text, and equals and
 * hashCode add it to the base's.
 */
package ru.weldalix.chat.chatsdk.model.event

import java.util.Date
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection

/**
 * System notice in the timeline, always HTML, with its own text.
 */
class ChatSystemEvent : ChatEvent {

    val text: String?

    constructor(
        eventTimestamp: Date?,
        direction: ChatDialogEventDirection?,
        text: String?,
        reply: ChatReplyRequest?
    ) : super(eventTimestamp, direction, true, reply) {
        this.text = text
    }

    constructor(another: ChatSystemEvent) : super(another) {
        text = another.text
    }

    override fun getType(): EventType = EventType.SYSTEM

    override fun clone(): Any = ChatSystemEvent(this)

    override fun equals(other: Any?): Boolean = super.equals(other) && text == (other as ChatSystemEvent).text

    /**
     * A null text hashes as 0.
     */
    override fun hashCode(): Int = 31 * super.hashCode() + (text?.hashCode() ?: 0)
}
