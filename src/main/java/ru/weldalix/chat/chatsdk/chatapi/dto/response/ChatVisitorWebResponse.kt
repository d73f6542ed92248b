package ru.weldalix.chat.chatsdk.chatapi.dto.response

/**
 * The server's answer to an action of the visitor: a status, the result and the field errors.
 */
data class ChatVisitorWebResponse<T>(
    val status: Result,
    val result: T?,
    val errors: List<ChatVisitorWebError>
) {
    enum class Result {
        OK,
        ERROR
    }
}
