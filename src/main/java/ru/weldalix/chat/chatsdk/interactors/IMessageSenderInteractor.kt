/*
 * Contract for sending one message of a given kind into an existing conversation, addressed by
 * showcaseId and conversationId with an optional replyId. Each call ends in a ChatDialogEvent on
 * success or a ChatError on failure.
 */
package ru.weldalix.chat.chatsdk.interactors

import ru.weldalix.chat.chatsdk.chatapi.model.ChatLocation
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent
import ru.weldalix.chat.chatsdk.model.errors.ChatError

internal interface IMessageSenderInteractor {
    /**
     * Only this method takes byButton and buttonKey; buttonKey defaults to null.
     */
    fun sendMessageText(showcaseId: Long, conversationId: Long, messageId: String, replyId: Long?, messageText:String, byButton: Boolean, buttonKey: String? = null, onSuccess: (ChatDialogEvent) -> Unit, onError: (ChatError) -> Unit)

    /**
     * sendAttach and sendVoiceMessage take no messageId, unlike the other three senders.
     */
    fun sendAttach(showcaseId: Long, conversationId: Long, replyId: Long?, messageText:String = "", attachId: Long, onSuccess: (ChatDialogEvent) -> Unit, onError: (ChatError) -> Unit)

    fun sendLocation(showcaseId: Long, conversationId: Long, replyId: Long?, messageId: String, messageText:String = "", location: ChatLocation, onSuccess: (ChatDialogEvent) -> Unit, onError: (ChatError) -> Unit)

    fun sendVoiceHelperMessage(showcaseId: Long, conversationId: Long, replyId: Long?, messageId: String, messageText: String, onSuccess: (ChatDialogEvent) -> Unit, onError: (ChatError) -> Unit)

    fun sendVoiceMessage(showcaseId: Long, conversationId: Long, replyId: Long?, attachVoiceId: Long, voiceMessageDuration: Long, onSuccess: (ChatDialogEvent) -> Unit, onError: (ChatError) -> Unit)
}
