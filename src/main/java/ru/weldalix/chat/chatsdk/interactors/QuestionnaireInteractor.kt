/*
 * Loads and submits a questionnaire for one conversation, with showcaseId and conversationId fixed
 * at construction. Loading passes the callbacks straight to IQuestionnaireDataSource. Submitting
 * first converts the answer map through IQuestionnaireAttributesAdapter and then hands the result
 * to the same data source.
 */
package ru.weldalix.chat.chatsdk.interactors

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ExtraInfo
import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField
import ru.weldalix.chat.chatsdk.datasources.questionnaire.IQuestionnaireAttributesAdapter
import ru.weldalix.chat.chatsdk.datasources.questionnaire.IQuestionnaireDataSource
import ru.weldalix.chat.chatsdk.datasources.questionnaire.QuestionnaireApiError

/**
 **Интерактор для взаимодействия с анкетой**
 **/
class QuestionnaireInteractor(private val showcaseId: Long,
                              private val conversationId: Long,
                              private val questionnaireDataSource: IQuestionnaireDataSource,
                              private val questionnaireAttributesAdapter: IQuestionnaireAttributesAdapter) : IQuestionnaireInteractor {

    /**
     * Получение данных анкеты в виде списка [ChatInitField]
     */
    override fun getQuestionnaireAttributes(
        onSuccess: (Pair<List<ChatInitField>, ExtraInfo>) -> Unit,
        onEmpty: () -> Unit,
        onError: (QuestionnaireApiError) -> Unit
    ) {
        // The data source alone decides among onSuccess, onEmpty and onError, and this method adds
        // no logic.
        questionnaireDataSource.getQuestionnaireAttributes(showcaseId, conversationId, onSuccess, onEmpty, onError)
    }

    /**
     * With an empty map nothing is sent and neither onComplete nor onError is invoked, so a caller
     * waiting on a callback gets none.
     */
    override fun submitQuestionnaire(answers: Map<String, String>,
                                     onComplete: () -> Unit,
                                     onError: (QuestionnaireApiError) -> Unit) {
        // Empty answers are not submitted
        if (answers.isNotEmpty()) {
            // The adapter reshapes the raw key-value answers into the form the data source
            // submits.
            questionnaireDataSource.submitQuestionnaire(showcaseId, conversationId,
                questionnaireAttributesAdapter.adaptAttributes(answers), onComplete, onError)
        }
    }
}
