/*
 * Reports a failed resend to two receivers in order: first the controller's optional listener,
 * then the required callback, both given the guid.
 */
package ru.weldalix.chat.chatsdk.controller

/**
 * Обработчик неудачной переотправки сообщения
 */
internal class ResendFailedHandler(
        private val inputController: InputController,
        private val onMessageFailed: (String) -> Unit
) : Function1<String, Unit> {
    override fun invoke(guid: String) {
        inputController.messageSendFailedListener?.invoke(guid)
        onMessageFailed(guid)
    }
}
