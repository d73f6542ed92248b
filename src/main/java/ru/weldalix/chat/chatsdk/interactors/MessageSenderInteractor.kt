/*
 * Sends chat messages of several kinds (text, voice-helper text, voice recordings, file
 * attachments and locations) through IMessageSenderDataSource and reports each outcome through
 * success and error callbacks. Each public method builds either a ChatNewMessageRequest or a
 * ChatAttachmentRequest. It then hands the request to one of three private senders, which call
 * sendMessage, sendAttachment or sendVoiceMessage on the data source. All three senders unwrap the
 * response's result into a ChatDialogEvent and turn failures into a ChatError. The Android context
 * is needed only for that error conversion.
 */
package ru.weldalix.chat.chatsdk.interactors

import android.content.Context
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatAttachmentRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatNewMessageRequest
import ru.weldalix.chat.chatsdk.chatapi.model.ChatLocation
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent
import ru.weldalix.chat.chatsdk.datasources.messages.IMessageSenderDataSource
import ru.weldalix.chat.chatsdk.model.errors.ChatError
import ru.weldalix.chat.chatsdk.model.errors.UnknownError
import ru.weldalix.chat.chatsdk.util.ext.getTypeOfErrorByCode
import ru.weldalix.chat.chatsdk.util.ext.toChatError
import java.lang.ref.WeakReference

/**
 * Keeps no per-message state, so calls are independent apart from the shared data source and
 * context.
 */
internal class MessageSenderInteractor(context: Context, private val messageSenderDataSource: IMessageSenderDataSource) : IMessageSenderInteractor {
    /**
     * Held weakly so this object does not keep the context alive. It is read only inside error
     * callbacks, and if it has been cleared by then the error branch invokes no callback at all.
     */
    private val context = WeakReference(context)

    /**
     * Builds a plain text request from messageId, messageText, buttonKey and replyId and sends it
     * through the text path.
     */
    override fun sendMessageText(
        showcaseId: Long,
        conversationId: Long,
        messageId: String,
        replyId: Long?,
        messageText: String,
        byButton: Boolean,
        buttonKey: String?,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit
    ) {
        sendSimpleMessage(
            showcaseId, conversationId,
            ChatNewMessageRequest(messageId, messageText, buttonKey, replyId = replyId),
            onSuccess, onError
        )
    }

    /**
     * Uses the same path as text messages, but the request is flagged with isVoiceMessage = true
     * and carries no button key.
     */
    override fun sendVoiceHelperMessage(
        showcaseId: Long,
        conversationId: Long,
        replyId: Long?,
        messageId: String,
        messageText: String,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit
    ) {
        sendSimpleMessage(
            showcaseId, conversationId,
            ChatNewMessageRequest(messageId, messageText, isVoiceMessage = true, replyId = replyId),
            onSuccess, onError
        )
    }

    /**
     * Unlike the text sends, this takes no message id or text and goes to the data source's
     * voice-specific method.
     */
    override fun sendVoiceMessage(
        showcaseId: Long,
        conversationId: Long,
        replyId: Long?,
        attachVoiceId: Long,
        voiceMessageDuration: Long,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit
    ) {
        // Calls the private overload. The voice attachment id goes in fileId and the duration in
        // duration.
        sendVoiceMessage(
            showcaseId, conversationId,
            ChatAttachmentRequest(fileId = attachVoiceId, duration = voiceMessageDuration, replyId = replyId),
            onSuccess, onError
        )
    }

    /**
     * messageText and attachId are passed positionally into ChatAttachmentRequest, no client
     * message id is sent, and the request goes through sendAttachment.
     */
    override fun sendAttach(
        showcaseId: Long,
        conversationId: Long,
        replyId: Long?,
        messageText: String,
        attachId: Long,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit
    ) {
        sendAttachmentMessage(
            showcaseId, conversationId,
            ChatAttachmentRequest(messageText, attachId, replyId = replyId),
            onSuccess, onError
        )
    }

    /**
     * A location is sent as an ordinary new-message request with the location field set, so it
     * shares the text error handling.
     */
    override fun sendLocation(
        showcaseId: Long,
        conversationId: Long,
        replyId: Long?,
        messageId: String,
        messageText: String,
        location: ChatLocation,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit
    ) {
        sendSimpleMessage(
            showcaseId, conversationId,
            ChatNewMessageRequest(messageId, messageText, location = location, replyId = replyId),
            onSuccess, onError
        )
    }

    private fun sendSimpleMessage(
        showcaseId: Long,
        conversationId: Long,
        newMessageRequest: ChatNewMessageRequest,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit
    ) {
        // A response with a non-null result goes to onSuccess, and one whose result is null
        // becomes onError(UnknownError(null)), so the response path yields exactly one callback.
        messageSenderDataSource.sendMessage(
            showcaseId, conversationId, newMessageRequest,
            { response ->
                response.result?.let { onSuccess(it) } ?: onError(UnknownError(null))
            },
            { errorResponse, throwable ->
                context.get()?.let {
                    // A server error body is classified by code and converted to a ChatError using
                    // the context. Without one, only the throwable's message, possibly null, is
                    // kept.
                    if (errorResponse != null) {
                        onError(errorResponse.getTypeOfErrorByCode(it).toChatError(it))
                    } else {
                        onError(UnknownError(throwable?.message))
                    }
                }
            })
    }

    private fun sendAttachmentMessage(
        showcaseId: Long,
        conversationId: Long,
        newMessageRequest: ChatAttachmentRequest,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit
    ) {
        // Same outcome handling as sendSimpleMessage, but routed to the data source's
        // sendAttachment.
        messageSenderDataSource.sendAttachment(
            showcaseId, conversationId, newMessageRequest,
            { response ->
                response.result?.let { onSuccess(it) } ?: onError(UnknownError(null))
            },
            { errorResponse, throwable ->
                context.get()?.let {
                    if (errorResponse != null) {
                        onError(errorResponse.getTypeOfErrorByCode(it).toChatError(it))
                    } else {
                        onError(UnknownError(throwable?.message))
                    }
                }
            })
    }

    private fun sendVoiceMessage(
        showcaseId: Long,
        conversationId: Long,
        newMessageRequest: ChatAttachmentRequest,
        onSuccess: (ChatDialogEvent) -> Unit,
        onError: (ChatError) -> Unit
    ) {
        messageSenderDataSource.sendVoiceMessage(
            showcaseId, conversationId, newMessageRequest,
            { response ->
                response.result?.let { onSuccess(it) } ?: onError(UnknownError(null))
            },
            { errorResponse, throwable ->
                context.get()?.let {
                    if (errorResponse != null) {
                        // Only the voice path gives toChatError the
                        // nchat_error_voice_message_silent_error string as an extra argument.
                        onError(
                            errorResponse.getTypeOfErrorByCode(it)
                                .toChatError(it, it.getString(R.string.nchat_error_voice_message_silent_error))
                        )
                    } else {
                        onError(UnknownError(throwable?.message))
                    }
                }
            })
    }
}
