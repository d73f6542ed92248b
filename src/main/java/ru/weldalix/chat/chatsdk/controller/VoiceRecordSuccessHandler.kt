/*
 * Completes a successful voice message send. It unblocks input and buttons, and only when Utils
 * allows showing record messages for the context, it submits the returned event with the local
 * recording data and the uploaded file. The form is refreshed in both cases.
 */
package ru.weldalix.chat.chatsdk.controller

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile
import ru.weldalix.chat.chatsdk.model.event.ChatFakeRecord
import ru.weldalix.chat.chatsdk.util.Utils

/**
 * Обработчик успешной отправки голосового сообщения
 */
internal class VoiceRecordSuccessHandler(
        private val inputController: InputController,
        private val guid: String,
        private val uploadedFile: ChatFile,
        private val fakeRecord: ChatFakeRecord
) : Function1<ChatDialogEvent, Unit> {
    override fun invoke(event: ChatDialogEvent) {
        inputController.isInputBlocked = false
        inputController.isButtonsBlocked = false

        if (Utils.allowShowRecordMessage(inputController.context)) {
            inputController.chatController.onMessageSubmitted(
                    guid,
                    event.apply {
                        voiceMessageDurationMillis = fakeRecord.durationMillis
                        file = fakeRecord.sourceFile
                        fileUri = fakeRecord.sourceUri
                    },
                    uploadedFile
            )
        }
        inputController.onFormChanged()
    }
}
