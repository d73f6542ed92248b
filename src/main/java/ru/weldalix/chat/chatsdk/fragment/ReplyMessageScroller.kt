/*
 * Scrolls the message list to the event a reply refers to. The view model resolves the event from
 * the request's id, and the event's index in the controller's event list is used directly as the
 * list position.
 */
package ru.weldalix.chat.chatsdk.fragment

import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest
import ru.weldalix.chat.chatsdk.controller.ChatController

/**
 * Скроллит к конкретному сообщению, на которое пользователь ответил.
 */
internal class ReplyMessageScroller(
    private val chatController: ChatController,
    private val fragment: ChatConversationFragment
) : (ChatReplyRequest) -> Unit {

    override fun invoke(request: ChatReplyRequest) {
        val (eventId) = request

        val chatEvents = chatController.getChatEvents()

        val replyEvent = fragment.chatConversationViewModel
            .getReplyMessageFromId(
                chatController.getShowcaseId(),
                eventId,
                chatController.getChatApi()
            )

        val targetPosition = chatEvents.indexOf(replyEvent)
        // indexOf returns -1 when the event is not in the list, and the list then stays where it
        // is.
        if (targetPosition != -1) {
            fragment.messagesList.scrollToPosition(targetPosition)
        }
    }
}
