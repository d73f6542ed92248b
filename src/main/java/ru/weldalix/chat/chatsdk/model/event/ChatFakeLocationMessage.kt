/*
 * Models a location message from the visitor that is built locally before the server knows of it.
 * It is dated at creation, has empty text, takes a negative placeholder id from the shared
 * FakeEventConstants counter and always reports itself as pending. Copies go through the copy
 * constructor, and equality and hashing add the guid and the failure flag to the parent's fields.
 */
package ru.weldalix.chat.chatsdk.model.event

import java.util.Date
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection

class ChatFakeLocationMessage : ChatMessageWithLocationResponse, FakeEvent {

    /**
     * Only the constructors assign the guid, so it stays fixed for the object's lifetime.
     */
    override var guid: String
        private set
    override var isFailed = false
        set(value) {
            field = value
        }

    /**
     * Of the reply request's fields, only replyId varies between instances; the rest are fixed
     * values.
     */
    constructor(guid: String, replyId: Long?) : super(
        Date(),
        ChatDialogEventDirection.FROM_VISITOR,
        "",
        false,
        ChatReplyRequest(replyId, null, false, ChatDialogEventDirection.NONE, null, null, null)
    ) {
        this.guid = guid
        // The counter is decremented before it is read, so if it holds -3 this message gets id -4
        // and the next fake event gets -5.
        FakeEventConstants.FAKE_ID -= 1
        id = FakeEventConstants.FAKE_ID
    }

    /**
     * The copy keeps the source's guid and failure flag.
     */
    constructor(chatFakeLocationMessage: ChatFakeLocationMessage) : super(chatFakeLocationMessage) {
        guid = chatFakeLocationMessage.guid
        isFailed = chatFakeLocationMessage.isFailed
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return ChatFakeLocationMessage(this)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null) {
            return false
        }
        if (javaClass != other.javaClass) {
            return false
        }
        // Parent fields are compared first, so the guid and flag checks only run when those
        // already match.
        if (!super.equals(other)) {
            return false
        }

        other as ChatFakeLocationMessage
        if (isFailed != other.isFailed) {
            return false
        }
        return guid == other.guid
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // With a parent hash of 2, a guid hash of 5 and a failed message, this gives 31*2+5=67,
        // then 31*67+1=2078.
        result = 31 * result + guid.hashCode()
        result = 31 * result + if (isFailed) 1 else 0
        return result
    }

    override fun isPendingMessage(): Boolean = true
}
