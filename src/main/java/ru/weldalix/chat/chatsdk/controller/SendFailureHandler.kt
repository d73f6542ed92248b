/*
 * Handles a failed send made while starting the chat. The placeholder, if any, joins the resend
 * queue, the caller's callback runs, and the prechat flag is cleared so a later send may start the
 * chat again.
 */
package ru.weldalix.chat.chatsdk.controller

import ru.weldalix.chat.chatsdk.model.errors.ChatError
import ru.weldalix.chat.chatsdk.model.event.ChatFakeMessage

/**
 * Обработка ошибки отправки сообщения
 */
internal class SendFailureHandler(
        private val fakeMessage: ChatFakeMessage?,
        private val inputController: InputController,
        private val onFailed: (() -> Unit)?
) : Function1<ChatError, Unit> {
    override fun invoke(error: ChatError) {
        fakeMessage?.let(inputController::addFailedMessageToQueue)
        onFailed?.invoke()
        inputController.sendingPrechat = false
    }
}
