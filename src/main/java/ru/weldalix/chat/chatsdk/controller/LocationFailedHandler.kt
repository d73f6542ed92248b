/*
 * Handles a failed location send by running the optional callback, reporting the error, and
 * queueing any fake message as failed.
 */
package ru.weldalix.chat.chatsdk.controller

import ru.weldalix.chat.chatsdk.model.errors.ChatError
import ru.weldalix.chat.chatsdk.model.event.ChatFakeLocationMessage

internal class LocationFailedHandler(
    private val onFailed: (() -> Unit)?,
    private val controller: InputController,
    private val fakeMessage: ChatFakeLocationMessage?
) : (ChatError) -> Unit {
    override operator fun invoke(chatError: ChatError) {
        onFailed?.invoke()
        controller.submitFailedListener?.onFailed(chatError)
        // With no fake message, nothing is queued and the form is left unchanged.
        fakeMessage?.let {
            controller.addFailedMessageToQueue(it)
            controller.onFormChanged()
        }
    }
}
