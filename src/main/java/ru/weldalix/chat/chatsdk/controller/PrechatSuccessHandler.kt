/*
 * Handles a successful conversation start by recording the conversation and visitor ids,
 * confirming the first event for the message guid, and clearing sendingPrechat.
 */
package ru.weldalix.chat.chatsdk.controller

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationStartResult
import ru.weldalix.chat.chatsdk.model.event.ChatFakeLocationMessage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithLocationResponse

/**
 * Обработчик успешного ответа на отправку событий в старт диалога.
 * Содержит:
 *  - идентификатор начатого диалога
 *  - событие добавленное в диалог
 *  - идентификатор клиента бэка
 */
internal class PrechatSuccessHandler(
    private val controller: InputController,
    private val onSuccess: (() -> Unit)?,
    private val fakeMessage: ChatFakeLocationMessage?,
    private val messageGuid: String
) : (ChatConversationStartResult) -> Unit {

    /**
     * A short form for sends that have no success callback and no fake message.
     */
    constructor(
        inputController: InputController,
        messageGuid: String
    ) : this(inputController, null, null, messageGuid)

    override operator fun invoke(result: ChatConversationStartResult) {
        // Components are taken by position, and the third is ignored.
        val (visitorId, conversationId, _, firstEvent) = result
        controller.chatController.onPrechatSent(conversationId, visitorId)
        onSuccess?.invoke()
        fakeMessage?.setState(ChatMessageWithLocationResponse.State.SENT)
        controller.chatController.onMessageSubmitted(messageGuid, firstEvent)
        // The flag is reset only after the ids and the first event are handed on.
        controller.sendingPrechat = false
    }
}
