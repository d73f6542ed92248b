/*
 * Sends content to one conversation of a showcase: text messages, attachments and voice messages.
 * Each call ends either in onSuccess with the server's response wrapping the new ChatDialogEvent,
 * or in onError with the error response and its cause.
 */
package ru.weldalix.chat.chatsdk.datasources.messages

import ru.weldalix.chat.chatsdk.chatapi.ChatApi.ErrorResponse
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatAttachmentRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatNewMessageRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent

internal interface IMessageSenderDataSource {
    fun sendMessage(
        showcaseId: Long,
        conversationId: Long,
        request: ChatNewMessageRequest,
        onSuccess: (response: ChatVisitorWebResponse<ChatDialogEvent>) -> Unit,
        onError: (ErrorResponse, Throwable) -> Unit
    )

    /**
     * Takes a ChatAttachmentRequest describing the file to send.
     */
    fun sendAttachment(
        showcaseId: Long,
        conversationId: Long,
        request: ChatAttachmentRequest,
        onSuccess: (response: ChatVisitorWebResponse<ChatDialogEvent>) -> Unit,
        onError: (ErrorResponse, Throwable) -> Unit
    )

    /**
     * Takes the same request type as sendAttachment but is a separate call for voice messages.
     */
    fun sendVoiceMessage(
        showcaseId: Long,
        conversationId: Long,
        request: ChatAttachmentRequest,
        onSuccess: (response: ChatVisitorWebResponse<ChatDialogEvent>) -> Unit,
        onError: (ErrorResponse, Throwable) -> Unit
    )
}
