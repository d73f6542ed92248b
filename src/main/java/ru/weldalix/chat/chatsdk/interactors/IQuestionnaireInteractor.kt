/*
 * The same questionnaire operations as IQuestionnaireDataSource, but without showcase and
 * conversation ids in the signatures.
 */
package ru.weldalix.chat.chatsdk.interactors

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ExtraInfo
import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField
import ru.weldalix.chat.chatsdk.datasources.questionnaire.QuestionnaireApiError

interface IQuestionnaireInteractor {
    fun getQuestionnaireAttributes(
        onSuccess: (Pair<List<ChatInitField>, ExtraInfo>) -> Unit,
        onEmpty: () -> Unit,
        onError: (QuestionnaireApiError) -> Unit
    )

    /**
     * Takes the answers as a raw field-to-value map, the input that
     * IQuestionnaireAttributesAdapter converts.
     */
    fun submitQuestionnaire(
        answers: Map<String, String>,
        onComplete: () -> Unit,
        onError: (QuestionnaireApiError) -> Unit
    )
}
