package ru.weldalix.chat.chatsdk.interactors

import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithButtons

class MessageWithButtonsInteractor {

    /**
     * Walks from newest to oldest and changes isButtonsEnabled in place. Only the newest buttons
     * message can stay enabled, and only while the chat is open and no later event ends it.
     */
    fun syncButtonsInMessagesVisibility(allEvents: List<ChatEvent>, isChatFinished: Boolean) {
        if (allEvents.isEmpty()) {
            return
        }
        var disableButtons = isChatFinished
        var currentEvent = allEvents.last()
        // Если последний элемент это сообщение с кнопками - то первую кнопку оставляем включенной,
        // если же сообщение не с кнопками то сам факт могу говорить о том, что начал писать оператор
        // и кнопки со всех прошлых сообщений нужно выключить
        if (currentEvent.type == ChatEvent.EventType.MESSAGE_BUTTONS) {
            if (disableButtons) {
                disableCommonButtonsInMessage(currentEvent as ChatMessageWithButtons)
            } else {
                disableButtons = true
            }
        } else if (isAfterThisEventNeedToDisableButtons(currentEvent)) {
            disableButtons = true
        }
        // The last event was handled above. Once disableButtons is true, every older buttons
        // message gets disabled. For example, in [buttons A, message, buttons B], B stays enabled
        // and A is disabled.
        for (i in allEvents.size - 2 downTo 0) {
            currentEvent = allEvents[i]
            if (currentEvent.type == ChatEvent.EventType.MESSAGE_BUTTONS) {
                if (disableButtons) {
                    disableCommonButtonsInMessage(currentEvent as ChatMessageWithButtons)
                } else {
                    disableButtons = true
                }
            } else if (!disableButtons && isAfterThisEventNeedToDisableButtons(currentEvent)) {
                disableButtons = true
            }
        }
    }

    /**
     * Event types that show the dialog moved on after the buttons, such as a new message, an
     * attachment or a resolve.
     */
    private fun isAfterThisEventNeedToDisableButtons(msg: ChatEvent): Boolean {
        return when (msg.type) {
            ChatEvent.EventType.MESSAGE,
            ChatEvent.EventType.MESSAGE_DETAILS,
            ChatEvent.EventType.MESSAGE_ATTACHMENT_FILE,
            ChatEvent.EventType.MESSAGE_ATTACHMENT_IMAGE,
            ChatEvent.EventType.MESSAGE_LOCATION_RESPONSE,
            ChatEvent.EventType.MESSAGE_REQUEST_LOCATION,
            ChatEvent.EventType.MESSAGE_TOOLTIP,
            ChatEvent.EventType.RECORD,
            ChatEvent.EventType.RESOLVE -> true
            else -> false
        }
    }

    private fun disableCommonButtonsInMessage(message: ChatMessageWithButtons) {
        if (!message.isButtonsEnabled) {
            return
        }
        // Buttons stay enabled if at least one of them is a link
        var onlyCommonButtons = true
        // A single button with a url keeps the whole message enabled.
        for (button in message.buttonList) {
            if (button.url != null) {
                onlyCommonButtons = false
                break
            }
        }
        if (onlyCommonButtons) {
            message.isButtonsEnabled = false
        }
    }

}
