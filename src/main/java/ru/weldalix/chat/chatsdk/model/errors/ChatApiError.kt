package ru.weldalix.chat.chatsdk.model.errors

/**
 * Base class for API errors
 */
sealed class ChatApiError {

    /**
     * Something wrong with network (bad connection or something else).
     */
    object NetworkError : ChatApiError()

    /**
     * Something wrong.
     */
    data class CommonError(val errorMessage: String?) : ChatApiError()

    /**
     * Error occurred on the server.
     */
    data class ServerError(val errorCode: Int, val errorMessage: String?) : ChatApiError()

    /**
     * Error occurred on the client.
     */
    data class ClientError(val errorCode: Int, val errorMessage: String?) : ChatApiError()

    /**
     * Some unknown exception occurred.
     */
    data class UnknownError(val throwable: Throwable) : ChatApiError()
}
