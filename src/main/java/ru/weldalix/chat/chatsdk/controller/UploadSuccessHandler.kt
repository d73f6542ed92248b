/*
 * Completes a file upload that also started the conversation. It clears the prechat flag, the
 * uploading flag and the attached file, then submits the returned event together with the uploaded
 * file. After that it records the new conversation and visitor ids, empties the typed text and
 * refreshes the form.
 */
package ru.weldalix.chat.chatsdk.controller

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationStartResult
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithAttachment
import ru.weldalix.chat.chatsdk.model.event.FakeEvent

/**
 * Обработчик успешной загрузки файла
 */
internal class UploadSuccessHandler(
        private val inputController: InputController,
        private val message: FakeEvent,
        private val guid: String,
        private val uploadedFile: ChatFile
) : Function1<ChatConversationStartResult, Unit> {
    override fun invoke(result: ChatConversationStartResult) {
        val event: ChatDialogEvent = result.event
        inputController.sendingPrechat = false
        inputController.isUploading = false
        inputController.attachedFile = null
        // The message must be a ChatMessageWithAttachment, since it is cast to one here; the event
        // takes its local file from it.
        event.file = (message as ChatMessageWithAttachment).file
        inputController.chatController.onMessageSubmitted(guid, event, uploadedFile)
        inputController.chatController.onPrechatSent(result.conversationId, result.visitorId)
        inputController.currentText = ""

        inputController.onFormChanged()
    }
}
