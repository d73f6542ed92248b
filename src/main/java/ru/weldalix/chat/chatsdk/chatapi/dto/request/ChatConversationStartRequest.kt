/*
 * Request that opens a conversation with its first message, which is text, an attachment, a voice
 * clip, a location or pre-chat form fields. Each secondary constructor leaves replyId null.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.request

import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry
import ru.weldalix.chat.chatsdk.chatapi.model.ChatLocation

data class ChatConversationStartRequest(
    val messageId: String,
    val messageText: String = "",
    val prechatFields: List<ChatKeyValueEntry>? = null,
    val attachId: Long? = null,
    val voiceMessageDuration: Long? = null,
    val location: ChatLocation? = null,
    val voiceHelper: Boolean = false,
    val replyId: Long? = null) {

    @JvmOverloads
    constructor(guid: String, text: String, isVoiceRecognized: Boolean = false) :
            this(guid, text, null, null, null, null, isVoiceRecognized)

    constructor(guid: String, text: String, attachId: Long) :
            this(guid, text, null, attachId, null, null)

    /**
     * Voice or file message with no text: messageText is empty, and the duration goes into
     * voiceMessageDuration.
     */
    constructor(guid: String, attachId: Long, duration: Long) :
            this(guid, "", null, attachId, duration, null)

    constructor(guid: String, text: String, location: ChatLocation) :
            this(guid, text, null, null, null, location)

    constructor(guid: String, text: String, formFields: List<ChatKeyValueEntry>) :
            this(guid, text, formFields, null, null, null)
}
