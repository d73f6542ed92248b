/*
 * A three-argument callback that passes a fake event and its optional success and failure
 * callbacks straight to the chat controller's silent resend.
 */
package ru.weldalix.chat.chatsdk.controller

import ru.weldalix.chat.chatsdk.model.event.FakeEvent

internal class SilentResendAction(
    private val controller: InputController
) : (FakeEvent, (() -> Unit)?, (() -> Unit)?) -> Unit {
    override fun invoke(messageToResend: FakeEvent, onSuccess: (() -> Unit)?, onFailed: (() -> Unit)?) {
        controller.chatController.resendMessageSilent(messageToResend, onSuccess, onFailed)
    }
}
