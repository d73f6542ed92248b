/*
 * Handles a failed prechat send by running the optional callback, clearing the sendingPrechat flag
 * and queueing any fake message as failed.
 */
package ru.weldalix.chat.chatsdk.controller

import ru.weldalix.chat.chatsdk.model.errors.ChatError
import ru.weldalix.chat.chatsdk.model.event.ChatFakeLocationMessage

internal class PrechatFailedHandler(
    private val onFailed: (() -> Unit)?,
    private val controller: InputController,
    private val fakeMessage: ChatFakeLocationMessage?
) : (ChatError) -> Unit {
    /**
     * The error is unused here, so no listener is notified and the form is not refreshed.
     */
    override operator fun invoke(error: ChatError) {
        onFailed?.invoke()
        controller.sendingPrechat = false
        fakeMessage?.let {
            controller.addFailedMessageToQueue(it)
        }
    }
}
