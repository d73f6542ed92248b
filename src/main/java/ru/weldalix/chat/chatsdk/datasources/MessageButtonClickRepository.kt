/*
 * Sends a message button click, as a ClickEventRequest carrying the message id and button key,
 * through whatever ChatApi the provider lambda returns at the moment of the call.
 */
package ru.weldalix.chat.chatsdk.datasources

import android.util.Log
import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ClickEventRequest

internal class MessageButtonClickRepository(private val chatApiInstance: () -> ChatApi?) : IMessageButtonClickRepository {
    override fun onMessageButtonClick(
        showcaseId: Long,
        conversationId: Long,
        messageId: Long,
        buttonKey: String,
        onSuccess: () -> Unit,
        onError: (ChatApi.ErrorResponse, Throwable) -> Unit
    ) {
        // When the provider yields null, no request is sent and neither callback runs. A warning
        // is logged under TAG, which is the class's canonical name.
        chatApiInstance()?.clickMessageButtonCall(
            showcaseId,
            conversationId,
            ClickEventRequest(messageId, buttonKey),
            { onSuccess() },
            { error, throwable -> onError(error, throwable) })
            ?: Log.w(TAG, "Trying to clickMessageButtonCall with null chatApi. Rejected.")
    }

    companion object {
        private val TAG = MessageButtonClickRepository::class.java.canonicalName
    }
}
