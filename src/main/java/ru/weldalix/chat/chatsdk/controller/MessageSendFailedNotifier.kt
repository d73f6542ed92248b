/*
 * Holds one failed message guid and passes it to the controller's send-failed listener, if one is
 * set.
 */
package ru.weldalix.chat.chatsdk.controller

internal class MessageSendFailedNotifier(
    private val controller: InputController,
    private val failedMessageGuid: String
) {

    fun notifyListener() {
        controller.messageSendFailedListener?.invoke(failedMessageGuid)
    }
}
