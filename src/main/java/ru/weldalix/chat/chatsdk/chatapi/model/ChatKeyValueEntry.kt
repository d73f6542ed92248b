/*
 * Attribute key with an optional value. It is a data class, so it compares by content.
 */
package ru.weldalix.chat.chatsdk.chatapi.model

data class ChatKeyValueEntry(
    val key: String,
    val value: String?
)
