package ru.weldalix.chat.chatsdk.viewmodels

/**
 * Errors the questionnaire screen shows. InvalidInputError maps a field key to its message.
 */
sealed class QuestionnaireViewError {
    object EmptyQuestionnaireError : QuestionnaireViewError()
    data class InvalidInputError(val errors: Map<String, String>) : QuestionnaireViewError()
    object NetworkError : QuestionnaireViewError()
    object UnknownError : QuestionnaireViewError()
}
