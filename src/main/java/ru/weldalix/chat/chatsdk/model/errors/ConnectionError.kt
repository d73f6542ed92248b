package ru.weldalix.chat.chatsdk.model.errors

/**
 * No connection to the chat server, or the visitor is blocked.
 */
data class ConnectionError(override val message: String? = null) : ChatError(message)
