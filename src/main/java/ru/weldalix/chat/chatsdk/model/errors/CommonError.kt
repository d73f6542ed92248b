/*
 * Common error whose optional message is passed up to ChatError, defaulting to null.
 */
package ru.weldalix.chat.chatsdk.model.errors

data class CommonError(override val message: String? = null) : ChatError(message)
