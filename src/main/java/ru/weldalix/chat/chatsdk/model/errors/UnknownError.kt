package ru.weldalix.chat.chatsdk.model.errors

/**
 * Any other failure; message may be null.
 */
data class UnknownError(override val message: String? = null) : ChatError(message)
