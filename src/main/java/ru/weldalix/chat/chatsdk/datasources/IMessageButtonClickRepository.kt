package ru.weldalix.chat.chatsdk.datasources

import ru.weldalix.chat.chatsdk.chatapi.ChatApi

/**
 * onSuccess carries no data; only success or failure of the click reaches the caller.
 */
internal interface IMessageButtonClickRepository {
    /**
     * Call request of clicking button on conversation message. Rejects if [chatApiInstance] returns null.
     */
    fun onMessageButtonClick(
        showcaseId: Long,
        conversationId: Long,
        messageId: Long,
        buttonKey: String,
        onSuccess: () -> Unit,
        onError: (ChatApi.ErrorResponse, Throwable) -> Unit
    )
}
