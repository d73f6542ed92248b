/*
 * A callback that triggers the chat controller's post-resend check for new events.
 */
package ru.weldalix.chat.chatsdk.controller

internal class SendLocationRetryEventsCheck(
    private val controller: InputController
) : () -> Unit {
    override operator fun invoke() {
        controller.chatController.checkNewEventsAfterResend()
    }
}
