package ru.weldalix.chat.chatsdk.model.errors

/**
 * A permission the action needs was denied.
 */
data class PermissionError(override val message: String? = null) : ChatError(message)
