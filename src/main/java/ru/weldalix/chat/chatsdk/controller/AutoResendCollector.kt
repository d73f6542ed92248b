/*
 * A suspending collector of connection-state values that can trigger an immediate resend of failed
 * messages.
 */
package ru.weldalix.chat.chatsdk.controller

internal class AutoResendCollector(
    private val controller: InputController
) : suspend (Boolean) -> Unit {
    override suspend operator fun invoke(isConnected: Boolean) {
        // It acts only on false while the chat is unfinished, and ignores true.
        if (!isConnected && !controller.chatController.isFinished()) {
            controller.autoResendFailedMessagesInteractor.tryResendAllFailedMessagesNow(ResendCheckHandler(controller))
        }
    }
}
