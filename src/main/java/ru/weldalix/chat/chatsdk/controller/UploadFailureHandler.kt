/*
 * Handles a failed file upload. It clears the prechat and uploading flags, reports the error, and
 * marks the message with this guid as failed. It then restores input and button state and
 * refreshes the form.
 */
package ru.weldalix.chat.chatsdk.controller

import ru.weldalix.chat.chatsdk.model.errors.ChatError

/**
 * Обработчик ошибки загрузки файла
 */
internal class UploadFailureHandler(
        private val inputController: InputController,
        private val guid: String,
        private val inputBlocked: Boolean
) : Function1<ChatError, Unit> {
    override fun invoke(chatError: ChatError) {
        inputController.sendingPrechat = false
        inputController.submitFailedListener?.onFailed(chatError)// Вызываем коллбэк и отправляем ошибку загрузки файла
        inputController.onMessageSendFailed(guid)
        inputController.isUploading = false
        inputController.isInputBlocked = inputBlocked
        inputController.isButtonsBlocked = false
        // The refresh comes last, so it sees every flag already reset.
        inputController.onFormChanged()
    }
}
