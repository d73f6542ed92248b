package ru.weldalix.chat.chatsdk.controller

import ru.weldalix.chat.chatsdk.model.errors.ChatError

/**
 * Обработчик ошибки ответа на отправку событий в старт диалога.
 * Сбрасывает признак отправки прехата.
 */
internal class PrechatFailureHandler(
        private val inputController: InputController
) : Function1<ChatError, Unit> {
    /**
     * The error is ignored. Only the in-flight flag is cleared, so a later prechat can start.
     */
    override fun invoke(error: ChatError) {
        inputController.sendingPrechat = false
    }
}
