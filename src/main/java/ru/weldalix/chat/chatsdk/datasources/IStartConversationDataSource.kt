/*
 * Declares one asynchronous call that sends a conversation start request for a showcase and
 * delivers the wrapped start result to onSuccess. Unlike the other error callbacks in this
 * package, onError here may receive a null error and a null throwable.
 */
package ru.weldalix.chat.chatsdk.datasources

import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatConversationStartRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationStartResult
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse

interface IStartConversationDataSource {
    /**
     * Submits fields.
     */
    fun submitPrechatAndStartConversation(
        showcaseId: Long,
        request: ChatConversationStartRequest,
        onSuccess: (ChatVisitorWebResponse<ChatConversationStartResult>) -> Unit,
        onError: (ChatApi.ErrorResponse?, Throwable?) -> Unit
    )
}
