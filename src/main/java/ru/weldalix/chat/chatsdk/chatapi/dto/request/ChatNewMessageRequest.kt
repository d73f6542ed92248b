/*
 * Request body for a follow-up chat message, with an optional button choice, location or reply
 * target.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.request

import ru.weldalix.chat.chatsdk.chatapi.model.ChatLocation

internal data class ChatNewMessageRequest(
    val guid: String,
    val text: String,
    val buttonKey: String? = null,
    val isButton: Boolean? = null,
    val location: ChatLocation? = null,
    val isVoiceMessage: Boolean = false,
    val replyId: Long? = null
) {

    /**
     * isVoiceRecognized fills isVoiceMessage, while the button, location and reply fields stay
     * null.
     */
    @JvmOverloads
    constructor(guid: String, text: String, isVoiceRecognized: Boolean = false) :
            this(guid, text, null, null, null, isVoiceRecognized)
}
