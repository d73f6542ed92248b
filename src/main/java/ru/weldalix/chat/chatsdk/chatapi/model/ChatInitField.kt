package ru.weldalix.chat.chatsdk.chatapi.model

import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeWrapper
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcaseField
import java.io.Serializable

/**
 * One field of the prechat form or the questionnaire: its showcase settings and its attribute.
 */
class ChatInitField(
    val field: ChatShowcaseField?,
    val attribute: ChatAttributeWrapper
) : Serializable
