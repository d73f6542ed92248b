/*
 * Models a visitor message with a file attachment that exists only locally. Each construction,
 * including a copy, takes the next lower value of the shared FakeEventConstants.FAKE_ID counter as
 * its id. Such a message always reports itself as pending. Equality adds a null-aware file
 * comparison to the parent's check.
 */
package ru.weldalix.chat.chatsdk.model.event

import java.util.Date
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile

class ChatFakeMessageWithAttachment : ChatMessageWithAttachment, FakeEvent {

    override val guid: String
    override var isFailed = false
        set(value) {
            field = value
        }

    constructor(text: String, guid: String, file: ChatFile) : super(
        Date(),
        ChatDialogEventDirection.FROM_VISITOR,
        text,
        file,
        false,
        null
    ) {
        // If the counter holds -7, this message gets id -8.
        FakeEventConstants.FAKE_ID = FakeEventConstants.FAKE_ID - 1
        id = FakeEventConstants.FAKE_ID
        this.guid = guid
    }

    constructor(chatFakeMessage: ChatFakeMessageWithAttachment) : super(chatFakeMessage) {
        // Because the id is reassigned after the parent copy, the copy gets a new id from the
        // counter instead of the source's id.
        FakeEventConstants.FAKE_ID = FakeEventConstants.FAKE_ID - 1
        id = FakeEventConstants.FAKE_ID
        guid = chatFakeMessage.guid
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }

        other as ChatMessageWithAttachment
        // Two null files count as equal; a null file never equals a non-null one.
        return if (file != null) file == other.file else other.file == null
    }

    /**
     * A null file adds 0, so the result is then the parent hash times 31.
     */
    override fun hashCode(): Int = super.hashCode() * 31 + if (file != null) file.hashCode() else 0

    override fun clone(): Any {
        return ChatFakeMessageWithAttachment(this)
    }

    override fun isPendingMessage(): Boolean = true
}
