/*
 * Holds a message button's display text, its value and an optional url.
 */
package ru.weldalix.chat.chatsdk.model.event

data class ChatMessageButton(
    val text: String,
    val value: String,
    val url: String?
)
