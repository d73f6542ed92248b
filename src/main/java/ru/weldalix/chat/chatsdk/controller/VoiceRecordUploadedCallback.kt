/*
 * Runs when a voice record upload returns a conversation start result. It clears the prechat
 * sending, uploading and attachment state, and may show the recording as a sent message. It then
 * passes the conversation and visitor ids to onPrechatSent, unblocks the buttons and refreshes the
 * form.
 */
package ru.weldalix.chat.chatsdk.controller

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationStartResult
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile
import ru.weldalix.chat.chatsdk.model.event.ChatFakeRecord
import ru.weldalix.chat.chatsdk.util.Utils

/**
 * @suppress
 */
internal class VoiceRecordUploadedCallback(private val controller: InputController,
                                           private val guid: String,
                                           private val uploadedFile: ChatFile,
                                           private val fakeRecord: ChatFakeRecord) : Function1<ChatConversationStartResult, Unit> {

    override fun invoke(result: ChatConversationStartResult) {
        // Destructuring takes the first, second and fourth components of the result; the third is
        // ignored.
        val (visitorId, conversationId, _, event) = result
        controller.sendingPrechat = false
        controller.isUploading = false
        controller.attachedFile = null
        // Only when this check allows is the event given the local recording's duration, file and
        // uri and submitted under the guid; otherwise no message is submitted, but the prechat is
        // still reported below.
        if (Utils.allowShowRecordMessage(controller.context)) {
            event.voiceMessageDurationMillis = fakeRecord.durationMillis
            event.file = fakeRecord.sourceFile
            event.fileUri = fakeRecord.sourceUri
            controller.chatController.onMessageSubmitted(guid, event, uploadedFile)
        }
        controller.chatController.onPrechatSent(conversationId, visitorId)
        // Input blocking is left as it was, unlike the failure path, which sets it from
        // keepBlocked.
        controller.isButtonsBlocked = false
        controller.onFormChanged()
    }
}
