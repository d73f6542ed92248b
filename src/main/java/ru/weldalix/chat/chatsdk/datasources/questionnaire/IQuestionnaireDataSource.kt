/*
 * Loads and submits the questionnaire of one conversation of a showcase.
 */
package ru.weldalix.chat.chatsdk.datasources.questionnaire

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ExtraInfo
import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField
import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry

interface IQuestionnaireDataSource {
    /**
     * Reports one of three outcomes: the fields paired with extra info, onEmpty for an empty
     * result, or a QuestionnaireApiError.
     */
    fun getQuestionnaireAttributes(
        showcaseId: Long, conversationId: Long,
        onSuccess: (Pair<List<ChatInitField>, ExtraInfo>) -> Unit,
        onEmpty: () -> Unit,
        onError: (error: QuestionnaireApiError) -> Unit
    )

    /**
     * Expects the answers already converted into key-value entries.
     */
    fun submitQuestionnaire(
        showcaseId: Long, conversationId: Long, answers: List<ChatKeyValueEntry>,
        onComplete: () -> Unit,
        onError: (error: QuestionnaireApiError) -> Unit
    )
}
