package ru.weldalix.chat.chatsdk.controller

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationStartResult
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent

/**
 * Обработчик успешного ответа на отправку событий в старт диалога.
 * Содержит:
 *  - идентификатор начатого диалога
 *  - событие добавленное в диалог
 *  - идентификатор клиента бэка
 * Вызывает успешный коллбек отправки сообщения.
 */
internal class PrechatSuccessWithCallbackHandler(
        private val inputController: InputController,
        private val messageGuid: String,
        private val onSuccess: (() -> Unit)?
) : Function1<ChatConversationStartResult, Unit> {
    /**
     * This works like PrechatSuccessHandler, plus onSuccess. onSuccess runs before sendingPrechat
     * is cleared, so code it triggers still sees a prechat in flight.
     */
    override fun invoke(result: ChatConversationStartResult) {
        val event: ChatDialogEvent = result.event
        inputController.chatController.onPrechatSent(result.conversationId, result.visitorId)
        inputController.chatController.onMessageSubmitted(messageGuid, event)
        onSuccess?.invoke()
        inputController.sendingPrechat = false
    }
}
