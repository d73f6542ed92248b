/*
 * A callback that has the chat controller check for new events after a resend.
 */
package ru.weldalix.chat.chatsdk.controller

internal class SendLocationEventsCheck(
    private val controller: InputController
) : () -> Unit {
    override operator fun invoke() {
        controller.chatController.checkNewEventsAfterResend()
    }
}
