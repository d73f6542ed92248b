package ru.weldalix.chat.chatsdk.model.errors

/**
 * The video call failed.
 */
data class VideoCallError(override val message: String? = null) : ChatError(message)
