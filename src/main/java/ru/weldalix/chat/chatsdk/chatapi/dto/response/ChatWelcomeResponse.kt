package ru.weldalix.chat.chatsdk.chatapi.dto.response

import com.google.gson.annotations.SerializedName
import ru.weldalix.chat.chatsdk.chatapi.model.ChatConversation
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcase

/**
 * The start of a session: the showcase, the visitor's open conversation if any, and what the chat
 * may do. maxFileSize is -1 when unknown.
 */
class ChatWelcomeResponse(
    @SerializedName("online") val isOnline: Boolean,
    val conversation: ChatConversation?,
    val showcase: ChatShowcase,
    @SerializedName("needRateRequest") val isNeedRateRequest: Boolean,
    val maxFileSize: Long,
    @SerializedName("humanAvailable") val isHumanAvailable: Boolean,
    @SerializedName("inlinePrechat") val isInlinePrechat: Boolean
)
