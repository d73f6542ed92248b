/*
 * Sends a showcase's chat history to an email, answering through callbacks.
 */
package ru.weldalix.chat.chatsdk.datasources.savechat

internal interface ISaveChatDataSource {

    fun sendChatHistory(
        showcaseId: Long, email: String,
        onSuccess: () -> Unit,
        onError: (error: SaveChatApiError) -> Unit
    )
}
