package ru.weldalix.chat.chatsdk.controller

import ru.weldalix.chat.chatsdk.model.errors.ChatError

/**
 * Обработчик ошибки отправки голосового сообщения
 *
 * Вызывается при ошибке отправки голосовухи. Сообщает подписчику,
 * что отправка сообщения с [guid] потерпела неудачу
 */
internal class VoiceRecordFailureHandler(
        private val inputController: InputController,
        private val guid: String,
        private val inputBlocked: Boolean
) : Function1<ChatError, Unit> {
    /**
     * The guid is marked failed before the error listener is notified. Input stays blocked only if
     * inputBlocked is true. Buttons are always unblocked.
     */
    override fun invoke(chatError: ChatError) {
        inputController.onMessageSendFailed(guid)
        inputController.submitFailedListener?.onFailed(chatError)// Метод прислушивания к ошибкам при отправке запроса
        inputController.isInputBlocked = inputBlocked
        inputController.isButtonsBlocked = false
        inputController.onFormChanged()
    }
}
