/*
 * Failure kinds for saving a chat: no network, a list of input errors, failures carrying an
 * optional code and message, a message-only error from the server, and an unexpected throwable.
 * Being sealed, a when over it can cover every case.
 */
package ru.weldalix.chat.chatsdk.datasources.savechat

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebError

internal sealed class SaveChatApiError {
    object NetworkError : SaveChatApiError()
    data class InputError(val errorsList: List<ChatVisitorWebError>) : SaveChatApiError()
    data class GateError(val errorCode: Int?, val errorMessage: String?) : SaveChatApiError()
    data class ServerError(val errorCode: Int?, val errorMessage: String?) : SaveChatApiError()
    data class FromServerError(val errorMessage: String?) : SaveChatApiError()
    data class ClientError(val errorCode: Int?, val errorMessage: String?) : SaveChatApiError()
    data class UnknownError(val throwable: Throwable) : SaveChatApiError()
}
