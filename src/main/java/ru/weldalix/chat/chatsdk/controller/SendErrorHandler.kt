/*
 * Handles a failed send. The placeholder message, if there is one, joins the resend queue, and the
 * error goes to the optional listener. Input and button state are restored, and then the caller's
 * callback runs.
 */
package ru.weldalix.chat.chatsdk.controller

import ru.weldalix.chat.chatsdk.model.errors.ChatError
import ru.weldalix.chat.chatsdk.model.event.ChatFakeMessage

/**
 * Обработчик ошибки отправки сообщения
 */
internal class SendErrorHandler(
        private val fakeMessage: ChatFakeMessage?,
        private val inputController: InputController,
        private val inputBlocked: Boolean,
        private val onFailed: (() -> Unit)?,
        private val silent: Boolean
) : Function1<ChatError, Unit> {
    override fun invoke(chatError: ChatError) {
        fakeMessage?.let(inputController::addFailedMessageToQueue)
        inputController.submitFailedListener?.onFailed(chatError)
        // Input returns to the blocked state fixed when the handler was created, while buttons are
        // unblocked either way.
        inputController.isInputBlocked = inputBlocked
        inputController.isButtonsBlocked = false

        onFailed?.invoke()
        // A silent send skips only the form refresh; every other state change above still happens.
        if (!silent) {
            inputController.onFormChanged()
        }
    }
}
