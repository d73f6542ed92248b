/*
 * Turns the device location into a location message and sends it. On success it builds a map
 * hyperlink and a coordinate object, then takes one of two paths: if the chat still has to be
 * started, it starts a conversation carrying the location; otherwise it sends the location into
 * the current conversation. On both paths a placeholder is first shown as fetching, and if older
 * failed messages wait for resend, the placeholder joins that queue and the whole queue is resent
 * instead. If no location is obtained, the submitted message is removed.
 */
package ru.weldalix.chat.chatsdk.controller

import android.content.Context
import android.location.Location

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.model.ChatLocation
import ru.weldalix.chat.chatsdk.fragment.chathelpers.LocationCallback
import ru.weldalix.chat.chatsdk.model.event.ChatFakeLocationMessage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithLocationResponse

/**
 * Коллбэк на успешное или неуспешное получение координат устройства
 * для отправки сообщения с геопозицией.
 */
internal class SendLocationCallback(
        private val context: Context,
        private val inputController: InputController,
        private val fakeMessage: ChatFakeLocationMessage?,
        private val messageGuid: String,
        private val onSuccess: (() -> Unit)?,
        private val onFailed: (() -> Unit)?,
        private val locationCallback: LocationCallback?
) : LocationProviderCallback {
    override fun onSuccess(location: Location) {
        // For latitude 55.75 and longitude 37.62, the link is the resource string followed by
        // "55.75,37.62".
        val locationHyperlink = context.resources.getString(R.string.nchat_open_google_map) +
                location.latitude + "," + location.longitude
        // ChatLocation takes longitude first, then latitude.
        val chatLocation = ChatLocation(location.longitude, location.latitude)
        if (inputController.chatShouldBeStarted()) {
            // While a prechat is already in flight, nothing is sent now: the location waits in
            // the resend queue. The flag is set before any request is made.
            if (inputController.sendingPrechat) {
                fakeMessage?.let(inputController::addFailedMessageToQueue)
                return
            }
            inputController.sendingPrechat = true
            if (fakeMessage != null) {
                fakeMessage.state = ChatMessageWithLocationResponse.State.FETCHING
                inputController.chatController.onMessageStateChanged(fakeMessage)

                // Instead of a separate start request, the location is queued behind the earlier
                // failures and the whole queue is resent at once, with SendLocationEventsCheck
                // passed along.
                if (inputController.autoResendFailedMessagesInteractor.containsMessagesForResend()) {
                    inputController.addFailedMessageToQueue(fakeMessage)
                    inputController.autoResendFailedMessagesInteractor.tryResendAllFailedMessagesNow(
                            SendLocationEventsCheck(inputController)
                    )
                    inputController.onFormChanged()
                    return
                }
            }
            // The start result goes to PrechatSuccessHandler or PrechatFailedHandler, which both
            // get the caller's callbacks and the placeholder.
            inputController.startConversationInteractor.startChatWithLocation(
                inputController.chatController.showcaseId,
                messageGuid,
                locationHyperlink,
                chatLocation,
                inputController.replyId,
                PrechatSuccessHandler(
                    inputController,
                    onSuccess,
                    fakeMessage,
                    messageGuid
                ),
                PrechatFailedHandler(
                    onFailed,
                    inputController,
                    fakeMessage
                )
            )
        } else {
            if (fakeMessage != null) {
                fakeMessage.state = ChatMessageWithLocationResponse.State.FETCHING
                inputController.chatController.onMessageStateChanged(fakeMessage)

                // This is the same queueing as on the start path, but the check passed along is
                // SendLocationRetryEventsCheck.
                if (inputController.autoResendFailedMessagesInteractor.containsMessagesForResend()) {
                    inputController.addFailedMessageToQueue(fakeMessage)
                    inputController.autoResendFailedMessagesInteractor.tryResendAllFailedMessagesNow(
                            SendLocationRetryEventsCheck(inputController)
                    )
                    inputController.onFormChanged()
                    return
                }
            }
            // The location is sent into the conversation held by the chat controller, using its
            // showcase id and the current reply id.
            inputController.messageSenderInteractor.sendLocation(
                inputController.chatController.showcaseId,
                inputController.chatController.conversationId,
                inputController.replyId,
                messageGuid,
                locationHyperlink,
                chatLocation,
                LocationSentHandler(
                    onSuccess,
                    fakeMessage,
                    inputController,
                    messageGuid
                ),
                LocationFailedHandler(
                    onFailed,
                    inputController,
                    fakeMessage
                )
            )
        }
    }

    /**
     * Without coordinates nothing is sent: the optional outer callback is told, and the submitted
     * message with this guid is deleted from the chat.
     */
    override fun onFailure() {
        locationCallback?.onFailure()
        inputController.chatController.onMessageSubmitDelete(messageGuid)
    }
}
