/*
 * Forwards outgoing text messages, attachments and voice messages for a showcase conversation to
 * ChatApi, with one ChatApi call per method. Each caller callback is wrapped in a lambda and
 * passed through unchanged. On success it delivers the ChatDialogEvent response, and on failure it
 * delivers both the ErrorResponse and the Throwable.
 */
package ru.weldalix.chat.chatsdk.datasources.messages

import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.ChatApi.ErrorResponse
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatAttachmentRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatNewMessageRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent

internal class MessageSenderDataSource(private val chatApi: ChatApi) : IMessageSenderDataSource {
    override fun sendMessage(
        showcaseId: Long,
        conversationId: Long,
        request: ChatNewMessageRequest,
        onSuccess: (response: ChatVisitorWebResponse<ChatDialogEvent>) -> Unit,
        onError: (ErrorResponse, Throwable) -> Unit
    ) {
        // Plain text goes to newMessage. No retry or validation happens here, so ChatApi alone
        // decides which callback fires.
        chatApi.newMessage(
            showcaseId, conversationId, request,
            { onSuccess.invoke(it) },
            { errorResponse, exc -> onError.invoke(errorResponse, exc) }
        )
    }

    override fun sendAttachment(
        showcaseId: Long,
        conversationId: Long,
        request: ChatAttachmentRequest,
        onSuccess: (response: ChatVisitorWebResponse<ChatDialogEvent>) -> Unit,
        onError: (ErrorResponse, Throwable) -> Unit
    ) {
        // Attachment upload uses newAttachment, with the same ChatAttachmentRequest type that
        // voice messages use.
        chatApi.newAttachment(
            showcaseId, conversationId, request,
            { onSuccess.invoke(it) },
            { errorResponse, exc -> onError.invoke(errorResponse, exc) }
        )
    }

    override fun sendVoiceMessage(
        showcaseId: Long,
        conversationId: Long,
        request: ChatAttachmentRequest,
        onSuccess: (response: ChatVisitorWebResponse<ChatDialogEvent>) -> Unit,
        onError: (ErrorResponse, Throwable) -> Unit
    ) {
        // Voice messages share the attachment request type but go to a separate ChatApi endpoint,
        // newVoiceMessage.
        chatApi.newVoiceMessage(
            showcaseId, conversationId, request,
            { onSuccess.invoke(it) },
            { errorResponse, exc -> onError.invoke(errorResponse, exc) }
        )
    }

}
