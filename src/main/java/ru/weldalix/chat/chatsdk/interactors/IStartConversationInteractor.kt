/*
 * Contract for opening a conversation with a first message of a given kind. No conversationId is
 * passed in; success yields a ChatConversationStartResult and failure yields a ChatError. Every
 * method takes a messageId, and all but the two prechat variants take an optional replyId.
 */
package ru.weldalix.chat.chatsdk.interactors

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationStartResult
import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry
import ru.weldalix.chat.chatsdk.chatapi.model.ChatLocation
import ru.weldalix.chat.chatsdk.model.errors.ChatError

internal interface IStartConversationInteractor {

    fun startChatWithMessageText(showcaseId: Long, messageId: String, messageText: String, replyId: Long?, onSuccess: (response: ChatConversationStartResult) -> Unit, onError: (error: ChatError) -> Unit)

    /**
     * messageText is optional here and in startChatWithLocation, defaulting to an empty string, so
     * the attachment or location alone can start the chat.
     */
    fun startChatWithAttach(showcaseId: Long, messageId: String, messageText:String = "", attachId: Long, replyId: Long?, onSuccess: (response: ChatConversationStartResult) -> Unit, onError: (error: ChatError) -> Unit)

    fun startChatWithLocation(showcaseId: Long, messageId: String, messageText:String = "", location: ChatLocation, replyId: Long?, onSuccess: (response: ChatConversationStartResult) -> Unit, onError: (error: ChatError) -> Unit)

    fun startChatWithVoiceHelperMessage(showcaseId: Long, messageId: String, messageText: String, replyId: Long?, onSuccess: (response: ChatConversationStartResult) -> Unit, onError: (error: ChatError) -> Unit)

    fun startChatWithVoiceMessage(showcaseId: Long, messageId: String, attachVoiceId: Long, voiceMessageDuration: Long, replyId: Long?, onSuccess: (response: ChatConversationStartResult) -> Unit, onError: (error: ChatError) -> Unit)

    /**
     * The prechat variants send a list of key-value entries together with the first message and
     * take no replyId; messageText has no default in either of them.
     */
    fun startChatWithPrechatFields(showcaseId: Long, messageId: String, messageText: String, prechatFields: List<ChatKeyValueEntry>, onSuccess: (response: ChatConversationStartResult) -> Unit, onError: (error: ChatError) -> Unit)

    fun startChatWithPrechatFieldsAndAttach(showcaseId: Long, messageId: String, messageText: String, attachId: Long, prechatFields: List<ChatKeyValueEntry>, onSuccess: (response: ChatConversationStartResult) -> Unit, onError: (error: ChatError) -> Unit)
}
