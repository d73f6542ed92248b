/*
 * Runs when a voice record upload fails. It ends the prechat sending and uploading states, reports
 * the error, unblocks the buttons, leaves input blocked only when keepBlocked is true and
 * refreshes the form.
 */
package ru.weldalix.chat.chatsdk.controller

import ru.weldalix.chat.chatsdk.model.errors.ChatError

/**
 * @suppress
 */
internal class VoiceRecordUploadFailedCallback(private val controller: InputController,
                                               private val keepBlocked: Boolean) : Function1<ChatError, Unit> {

    override fun invoke(chatError: ChatError) {
        controller.sendingPrechat = false
        controller.submitFailedListener?.onFailed(chatError)
        controller.isUploading = false
        controller.isInputBlocked = keepBlocked
        controller.isButtonsBlocked = false
        controller.onFormChanged()
    }

}
