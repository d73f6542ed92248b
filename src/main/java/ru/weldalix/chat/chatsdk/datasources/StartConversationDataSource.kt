/*
 * Forwards a prechat submission and conversation start for a showcase to ChatApi. Success results
 * pass straight through. Any exception is logged at debug level before the error pair reaches
 * onError.
 */
package ru.weldalix.chat.chatsdk.datasources

import android.util.Log

import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatConversationStartRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationStartResult
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse

class StartConversationDataSource(
    private val chatApi: ChatApi
) : IStartConversationDataSource {

    companion object {
        private val TAG = StartConversationDataSource::class.java.canonicalName
    }

    override fun submitPrechatAndStartConversation(
        showcaseId: Long,
        request: ChatConversationStartRequest,
        onSuccess: (ChatVisitorWebResponse<ChatConversationStartResult>) -> Unit,
        onError: (errorResponse: ChatApi.ErrorResponse?, exception: Throwable?) -> Unit
    ) {
        chatApi.submitPrechatAndStartConversation(
            showcaseId,
            request,
            { onSuccess(it) },
            { errorResponse: ChatApi.ErrorResponse?, throwable: Throwable? ->
                if(throwable != null) Log.d(TAG, throwable.toString())
                // Either argument may be null, and both reach onError unchanged, so an error
                // response can arrive without a throwable and the reverse.
                onError(errorResponse, throwable)
            }
        )
    }
}
