package ru.weldalix.chat.chatsdk.model.event

/**
 * Video call signal from the web socket: its type and the payload handed to the call page.
 */
data class ChatVideoCallEvent(
    val type: String? = null,
    val details: String? = null
)
