package ru.weldalix.chat.chatsdk.model.errors

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebError

/**
 * The server refused the prechat form; errors names each field with its message.
 */
data class PrechatAttributesError(
    val errors: List<ChatVisitorWebError>,
    override val message: String? = null
) : ChatError(message)
