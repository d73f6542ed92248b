/*
 * Handles a successful location send: it runs the optional callback, marks any fake message SENT,
 * hands the returned event to the chat controller under the message guid, then attaches reply
 * data.
 */
package ru.weldalix.chat.chatsdk.controller

import ru.weldalix.chat.chatsdk.chatapi.dto.request.setChatReplyRequest
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent
import ru.weldalix.chat.chatsdk.model.event.ChatFakeLocationMessage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithLocationResponse

internal class LocationSentHandler(
    private val onSuccess: (() -> Unit)?,
    private val fakeMessage: ChatFakeLocationMessage?,
    private val controller: InputController,
    private val messageGuid: String
) : (ChatDialogEvent) -> Unit {
    override operator fun invoke(chatDialogEvent: ChatDialogEvent) {
        onSuccess?.invoke()
        fakeMessage?.setState(ChatMessageWithLocationResponse.State.SENT)
        controller.chatController.onMessageSubmitted(messageGuid, chatDialogEvent)
        // The reply is built from the event and the controller's replyId as it stands when this
        // callback runs, not when the handler was created.
        chatDialogEvent.setReply(setChatReplyRequest(chatDialogEvent, controller.replyId))
    }
}
