/*
 * Builds conversation-start requests for several kinds of first message (plain text, voice-helper
 * text, voice recording, attachment, location, prechat fields) and sends them all through one
 * private helper to the data source. Each public method sets only the fields its case needs in a
 * ChatConversationStartRequest and leaves the rest to the constructor's defaults. startChat passes
 * the showcase id and body to submitPrechatAndStartConversation and turns the outcome into exactly
 * one of the caller's callbacks. Failures are mapped to ChatError kinds with the held Context and
 * are dropped silently if that Context is gone.
 */
package ru.weldalix.chat.chatsdk.interactors

import android.content.Context

import java.lang.ref.WeakReference

import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatConversationStartRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationStartResult
import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry
import ru.weldalix.chat.chatsdk.chatapi.model.ChatLocation
import ru.weldalix.chat.chatsdk.datasources.IStartConversationDataSource
import ru.weldalix.chat.chatsdk.model.errors.ChatError
import ru.weldalix.chat.chatsdk.model.errors.PrechatAttributesError
import ru.weldalix.chat.chatsdk.model.errors.UnknownError
import ru.weldalix.chat.chatsdk.util.ext.toChatError
import ru.weldalix.chat.chatsdk.util.ext.getTypeOfErrorByCode

internal class StartConversationInteractor(
    context: Context,
    private val startConversationDataSource: IStartConversationDataSource
) : IStartConversationInteractor {
    /**
     * Held weakly so this interactor does not keep the Context reachable; once get() returns null,
     * failures reach neither callback.
     */
    private val context = WeakReference(context)

    override fun startChatWithMessageText(
        showcaseId: Long,
        messageId: String,
        messageText: String,
        replyId: Long?,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit,
    ) {
        val requestBody = ChatConversationStartRequest(
            messageId = messageId,
            messageText = messageText,
            replyId = replyId,
        )
        startChat(showcaseId, requestBody, onSuccess, onError)
    }

    /**
     * Same as the text variant except that voiceHelper is set to true.
     */
    override fun startChatWithVoiceHelperMessage(
        showcaseId: Long,
        messageId: String,
        messageText: String,
        replyId: Long?,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit
    ) {
        val requestBody = ChatConversationStartRequest(
            messageId = messageId,
            messageText = messageText,
            voiceHelper = true,
            replyId = replyId,
        )
        startChat(showcaseId, requestBody, onSuccess, onError)
    }

    /**
     * No messageText is sent; the recording goes in as attachId, together with its duration.
     */
    override fun startChatWithVoiceMessage(
        showcaseId: Long,
        messageId: String,
        attachVoiceId: Long,
        voiceMessageDuration: Long,
        replyId: Long?,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit
    ) {
        val requestBody = ChatConversationStartRequest(
            messageId = messageId,
            attachId = attachVoiceId,
            voiceMessageDuration = voiceMessageDuration,
            replyId = replyId,
        )
        startChat(showcaseId, requestBody, onSuccess, onError)
    }

    override fun startChatWithAttach(
        showcaseId: Long,
        messageId: String,
        messageText: String,
        attachId: Long,
        replyId: Long?,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit,
    ) {
        val requestBody = ChatConversationStartRequest(
            messageId = messageId,
            messageText = messageText,
            attachId = attachId,
            replyId = replyId,
        )
        startChat(showcaseId, requestBody, onSuccess, onError)
    }

    override fun startChatWithLocation(
        showcaseId: Long,
        messageId: String,
        messageText: String,
        location: ChatLocation,
        replyId: Long?,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit,
    ) {
        val requestBody = ChatConversationStartRequest(
            messageId = messageId,
            messageText = messageText,
            location = location,
            replyId = replyId,
        )
        startChat(showcaseId, requestBody, onSuccess, onError)
    }

    /**
     * Neither prechat variant takes a replyId, so the request keeps the constructor's default for
     * it.
     */
    override fun startChatWithPrechatFields(
        showcaseId: Long,
        messageId: String,
        messageText: String,
        prechatFields: List<ChatKeyValueEntry>,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit,
    ) {
        val requestBody = ChatConversationStartRequest(
            messageId = messageId,
            messageText = messageText,
            prechatFields = prechatFields
        )
        startChat(showcaseId, requestBody, onSuccess, onError)
    }

    override fun startChatWithPrechatFieldsAndAttach(
        showcaseId: Long,
        messageId: String,
        messageText: String,
        attachId: Long,
        prechatFields: List<ChatKeyValueEntry>,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit,
    ) {
        val requestBody = ChatConversationStartRequest(
            messageId = messageId,
            messageText = messageText,
            prechatFields = prechatFields,
            attachId = attachId
        )

        startChat(showcaseId, requestBody, onSuccess, onError)
    }

    /**
     * Success does not check the Context, so onSuccess can still fire after the Context is gone,
     * while error mapping needs it.
     */
    private fun startChat(
        showcaseId: Long,
        requestBody: ChatConversationStartRequest,
        onSuccess: (ChatConversationStartResult) -> Unit,
        onError: (ChatError) -> Unit,
    ) {
        // A success response whose result is null still fails, as UnknownError(null); only a
        // non-null result reaches onSuccess.
        startConversationDataSource.submitPrechatAndStartConversation(
            showcaseId,
            requestBody,
            { response -> response.result?.let { onSuccess(it) } ?: onError(UnknownError(null)) }
        ) { response, throwable ->
            // Errors are only reported while the context is still alive
            context.get()?.let {
                // Field errors win over code-based mapping; a null response makes this check
                // false, so the !! below only runs on a non-null response.
                if (!response?.errors.isNullOrEmpty()) {
                    onError(PrechatAttributesError(response!!.errors))
                } else if (response != null) {
                    // The response has no field errors, so the error type is chosen from the
                    // response with the Context and then converted with toChatError.
                    onError(response.getTypeOfErrorByCode(it).toChatError(it))
                } else {
                    // With no response at all, such as a thrown network failure, the throwable's
                    // message (possibly null) becomes the UnknownError text.
                    onError(UnknownError(throwable?.message))
                }
            }
        }
    }
}
