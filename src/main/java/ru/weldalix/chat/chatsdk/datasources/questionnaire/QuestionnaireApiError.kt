/*
 * Sealed set of questionnaire request failures for exhaustive handling: network, per-field input
 * errors, server or client errors with optional code and message, or any other throwable.
 */
package ru.weldalix.chat.chatsdk.datasources.questionnaire

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebError

sealed class QuestionnaireApiError {
    object NetworkError : QuestionnaireApiError()
    data class InputError(val errorsList: List<ChatVisitorWebError>) : QuestionnaireApiError()
    data class ServerError(val errorCode: Int?, val errorMessage: String?) : QuestionnaireApiError()
    data class ClientError(val errorCode: Int?, val errorMessage: String?): QuestionnaireApiError()
    data class UnknownError(val throwable: Throwable) : QuestionnaireApiError()
}
