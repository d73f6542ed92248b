/*
 * Models a text message from the visitor that exists only locally: it is dated now, takes the next
 * lower id from the shared fake counter and always reports itself as pending.
 */
package ru.weldalix.chat.chatsdk.model.event

import java.util.Date
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection

open class ChatFakeMessage : ChatMessage, FakeEvent {

    final override val guid: String
    override var isFailed = false
        set(value) {
            field = value
        }

    constructor(text: String, guid: String, replyId: Long?) : super(
        Date(),
        ChatDialogEventDirection.FROM_VISITOR,
        text,
        false,
        ChatReplyRequest(replyId, null, false, ChatDialogEventDirection.NONE, null, null, null)
    ) {
        this.guid = guid
        // Each instance consumes one counter value, so instances built in sequence get ids one
        // apart.
        FakeEventConstants.FAKE_ID -= 1
        id = FakeEventConstants.FAKE_ID
    }

    /**
     * The copy keeps the source's guid and failure flag.
     */
    constructor(chatFakeMessage: ChatFakeMessage) : super(chatFakeMessage) {
        guid = chatFakeMessage.guid
        isFailed = chatFakeMessage.isFailed
    }

    override fun clone(): Any {
        return ChatFakeMessage(this)
    }

    override fun isPendingMessage(): Boolean = true
}
