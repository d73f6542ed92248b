/*
 * Submits the prechat form and starts a conversation for a showcase in one ChatApi call, then
 * forwards the result to the caller's callbacks.
 */
package ru.weldalix.chat.chatsdk.datasources.messages

import android.util.Log
import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.ChatApi.ErrorResponse
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatConversationStartRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationStartResult
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse
import ru.weldalix.chat.chatsdk.datasources.IStartConversationDataSource

class StartConversationDataSource(private val chatApi: ChatApi) : IStartConversationDataSource {
    override fun submitPrechatAndStartConversation(
        showcaseId: Long,
        request: ChatConversationStartRequest,
        onSuccess: (response: ChatVisitorWebResponse<ChatConversationStartResult>) -> Unit,
        onError: (ErrorResponse?, Throwable?) -> Unit
    ) {
        // Unlike the message sender, the error callback here allows both the ErrorResponse and the
        // Throwable to be null.
        chatApi.submitPrechatAndStartConversation(
            showcaseId, request,
            { onSuccess.invoke(it) },
            { errorResponse, exc ->
                if (exc != null) Log.d(TAG, exc.toString())
                // When an exception is present, it is logged at debug level before the caller is
                // told. A null exception is passed on without logging.
                onError.invoke(errorResponse, exc)
            }
        )
    }

    companion object {
        private val TAG = StartConversationDataSource::class.java.canonicalName
    }
}
