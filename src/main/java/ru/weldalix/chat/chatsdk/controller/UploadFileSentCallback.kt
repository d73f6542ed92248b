/*
 * Runs after a message with an uploaded file is accepted. It clears the uploading state, the
 * attachment, the input and button blocks and the current text, then refreshes the form.
 */
package ru.weldalix.chat.chatsdk.controller

import ru.weldalix.chat.chatsdk.chatapi.dto.request.setChatReplyRequest
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile

/**
 * @suppress
 */
internal class UploadFileSentCallback(private val controller: InputController,
                                      private val uploadedFile: ChatFile,
                                      private val guid: String) : Function1<ChatDialogEvent, Unit> {

    override fun invoke(chatDialogEvent: ChatDialogEvent) {
        controller.isUploading = false
        controller.attachedFile = null
        controller.isInputBlocked = false
        controller.isButtonsBlocked = false
        // The event gets the uploaded file and a reply built from the current replyId before
        // onMessageSubmitted, so the chat controller receives them already set.
        chatDialogEvent.file = uploadedFile
        chatDialogEvent.reply = setChatReplyRequest(chatDialogEvent, controller.replyId)
        controller.chatController.onMessageSubmitted(guid, chatDialogEvent, uploadedFile)
        controller.currentText = ""
        controller.onFormChanged()
    }

}
