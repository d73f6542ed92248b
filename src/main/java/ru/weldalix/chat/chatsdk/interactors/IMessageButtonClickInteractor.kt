/*
 * Contract for reporting a press of a message button, answered by either a success callback or a
 * ChatError callback.
 */
package ru.weldalix.chat.chatsdk.interactors

import ru.weldalix.chat.chatsdk.model.errors.ChatError

interface IMessageButtonClickInteractor {
    fun onMessageButtonClick(showcaseId: Long, conversationId: Long, messageId: Long, buttonKey: String, onSuccess: () -> Unit, onError: (ChatError) -> Unit)
}
