package ru.weldalix.chat.chatsdk.controller

/**
 * Обработчик проверки новых событий после переотправки сообщения
 */
internal class ResendCheckHandler(
        private val inputController: InputController
) : Function0<Unit> {
    /**
     * Once a resend has finished, the chat controller checks for new events.
     */
    override fun invoke() {
        inputController.chatController.checkNewEventsAfterResend()
    }
}
