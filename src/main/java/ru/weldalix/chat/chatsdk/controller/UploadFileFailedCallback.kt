/*
 * Runs when a file upload fails. It reports the error to the submit failure listener, marks the
 * message with this guid as failed, clears the uploading and button blocks, sets input blocking
 * from blockInput and refreshes the form.
 */
package ru.weldalix.chat.chatsdk.controller

import ru.weldalix.chat.chatsdk.model.errors.ChatError

/**
 * @suppress
 */
internal class UploadFileFailedCallback(private val controller: InputController,
                                        private val guid: String,
                                        private val blockInput: Boolean) : Function1<ChatError, Unit> {

    override fun invoke(chatError: ChatError) {
        controller.submitFailedListener?.onFailed(chatError)
        controller.onMessageSendFailed(guid)
        controller.isUploading = false
        controller.isInputBlocked = blockInput
        controller.isButtonsBlocked = false

        controller.onFormChanged()
    }
}
