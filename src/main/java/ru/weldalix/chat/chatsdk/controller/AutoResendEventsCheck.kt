/*
 * A callback that asks the chat controller to check for new events after a resend.
 */
package ru.weldalix.chat.chatsdk.controller

internal class AutoResendEventsCheck(
    private val controller: InputController
) : () -> Unit {
    override operator fun invoke() {
        controller.chatController.checkNewEventsAfterResend()
    }
}
