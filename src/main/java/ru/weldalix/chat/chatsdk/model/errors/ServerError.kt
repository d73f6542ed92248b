package ru.weldalix.chat.chatsdk.model.errors

/**
 * The chat server cannot serve the request now.
 */
data class ServerError(override val message: String? = null) : ChatError(message)
