/*
 * A callback that forwards a failed message's guid to the input controller's failure handling.
 */
package ru.weldalix.chat.chatsdk.controller

internal class MessageSendFailedHandler(
    private val controller: InputController
) : (String) -> Unit {
    override operator fun invoke(failedMessageGuid: String) {
        controller.onMessageSendFailed(failedMessageGuid)
    }
}
