package ru.weldalix.chat.chatsdk.controller

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationStartResult
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent

/**
 * Обработчик успешного ответа на отправку событий в старт диалога.
 * Содержит:
 *  - идентификатор начатого диалога
 *  - событие добавленное в диалог
 *  - идентификатор клиента бэка
 */
internal class PrechatSuccessHandler(
        private val inputController: InputController,
        private val messageGuid: String
) : Function1<ChatConversationStartResult, Unit> {

    /**
     * The event added to the dialog is component4. onPrechatSent takes component2 before
     * component1. sendingPrechat is cleared last, after the result has been applied.
     */
    override fun invoke(result: ChatConversationStartResult) {
        val event: ChatDialogEvent = result.component4()
        inputController.chatController.onPrechatSent(result.component2(), result.component1())
        inputController.chatController.onMessageSubmitted(messageGuid, event)
        inputController.sendingPrechat = false
    }
}
