/*
 * Completes a successful send. It unblocks input and buttons, attaches the reply id to the
 * returned event and submits the event under the message guid. After that the callback runs and,
 * unless the send is silent, the form is refreshed.
 */
package ru.weldalix.chat.chatsdk.controller

import ru.weldalix.chat.chatsdk.chatapi.dto.request.setChatReplyRequest
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent

/**
 * Обработчик успешной отправки сообщения
 */
internal class SendSuccessHandler(
        private val inputController: InputController,
        private val replyId: Long?,
        private val messageGuid: String,
        private val onSuccess: (() -> Unit)?,
        private val silent: Boolean
) : Function1<ChatDialogEvent, Unit> {
    override fun invoke(it: ChatDialogEvent) {
        inputController.isInputBlocked = false
        inputController.isButtonsBlocked = false
        // The reply is set before submission, so the chat controller receives the event with it
        // already attached.
        it.reply = setChatReplyRequest(it, replyId)
        inputController.chatController.onMessageSubmitted(messageGuid, it)

        onSuccess?.invoke()
        if (!silent) {
            inputController.onFormChanged()
        }
    }
}
