package ru.weldalix.chat.chatsdk.datasources.questionnaire

import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry

/**
 * Adapter for converting raw questionnaire answers into key-value entries.
 */
internal class QuestionnaireAttributesAdapter : IQuestionnaireAttributesAdapter {
    override fun adaptAttributes(rawAnswers: Map<String, String>): List<ChatKeyValueEntry> {
        // Produces one entry per answer, in the map's iteration order. An empty map yields an
        // empty list.
        return rawAnswers.map { entry -> ChatKeyValueEntry(key = entry.key, value = entry.value) }
    }
}
