/*
 * Holds a suggestion's text with its tag and suggest ids; every field is nullable and defaults to
 * null.
 */
package ru.weldalix.chat.chatsdk.chatapi.model

data class ChatSuggestion(
    val tagId: Long? = null,
    val suggestId: Long? = null,
    val text: String? = null
)
