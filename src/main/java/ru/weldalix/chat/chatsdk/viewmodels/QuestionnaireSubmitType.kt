package ru.weldalix.chat.chatsdk.viewmodels

/**
 * How the questionnaire was left: sent or cancelled.
 */
sealed class QuestionnaireSubmitType {
    object Confirm : QuestionnaireSubmitType()
    object Cancel : QuestionnaireSubmitType()
}
