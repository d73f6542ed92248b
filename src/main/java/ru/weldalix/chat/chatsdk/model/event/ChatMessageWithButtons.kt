package ru.weldalix.chat.chatsdk.model.event

import java.util.ArrayList
import java.util.Date

import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection

/**
 * An object that stores information about an event with a text message and buttons.
 */
class ChatMessageWithButtons : ChatMessage {
    /**
     * Constructs a new ChatMessageWithButtons with specified properties.
     *
     * @param eventTimestamp The time when the event occurred
     * @param direction      The direction of message
     * @param text           The text of the message
     * @param isHtml         Is an HTML message
     * @param buttonList     Buttons that are attached to the message
     * @param reply          The message the current one responds to
     */
    constructor(
        eventTimestamp: Date?,
        direction: ChatDialogEventDirection?,
        text: String?,
        isHtml: Boolean,
        buttonList: List<ChatMessageButton>,
        reply: ChatReplyRequest?
    ) : super(eventTimestamp, direction, text, isHtml, reply) {
        this.buttonList = buttonList
    }

    /**
     * Constructs a ChatMessageWithButtons as a copy of the given ChatMessageWithButtons.
     *
     * @param message The ChatMessageWithButtons to create a copy of
     */
    constructor(message: ChatMessageWithButtons) : super(message) {
        // Copies into a new list so later changes to either list don't show in the other. The
        // ChatMessageButton objects themselves are shared.
        buttonList = ArrayList(message.buttonList)
        // Carries over the enabled state. A message built from fields always starts with buttons
        // enabled.
        isButtonsEnabled = message.isButtonsEnabled
    }

    override fun getType(): EventType {
        return EventType.MESSAGE_BUTTONS
    }

    /**
     * The buttons that are attached to the message
     */
    /**
     * Returns the buttons that are attached to the message.
     *
     * @return The buttons that are attached to the message.
     */
    lateinit var buttonList: List<ChatMessageButton>
        /**
         * Only the constructors assign the list.
         */
        private set

    /**
     * Is it possible to click buttons
     */
    /**
     * Returns if it is possible to click buttons.
     *
     * @return Is it possible to click buttons
     */
    var isButtonsEnabled = true

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return ChatMessageWithButtons(this)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        val that = other as ChatMessageWithButtons
        // Messages that differ only in whether buttons are enabled are not equal.
        return isButtonsEnabled == that.isButtonsEnabled && buttonList == that.buttonList
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + buttonList.hashCode()
        // Every field used by equals also feeds the hash. The boolean counts as 1 or 0.
        result = 31 * result + if (isButtonsEnabled) 1 else 0
        return result
    }
}
