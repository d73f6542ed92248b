/*
 * One error message, tied to a field name that may be null.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.response

data class ChatVisitorWebError(
    val field: String?,
    val message: String
)
