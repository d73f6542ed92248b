/*
 * Turns raw questionnaire answers into the list of key-value entries that submitQuestionnaire
 * takes.
 */
package ru.weldalix.chat.chatsdk.datasources.questionnaire

import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry

interface IQuestionnaireAttributesAdapter {
    fun adaptAttributes(rawAnswers: Map<String, String>): List<ChatKeyValueEntry>
}
