/*
 * A conversation paired with an account that may be null. The JSON key canTypeMessages maps to
 * isCanTypeMessages, which says whether typing is allowed.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.response

import com.google.gson.annotations.SerializedName
import ru.weldalix.chat.chatsdk.chatapi.model.ChatConversation
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatAccount

class ChatConversationAndAccountData(
    val chatConversation: ChatConversation,
    val account: ChatAccount?,
    @SerializedName("canTypeMessages") val isCanTypeMessages: Boolean
)
