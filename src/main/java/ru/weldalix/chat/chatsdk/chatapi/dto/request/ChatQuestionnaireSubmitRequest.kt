/*
 * Request body that holds the visitor's questionnaire answers as key-value pairs.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.request

import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry

class ChatQuestionnaireSubmitRequest(val answers: List<ChatKeyValueEntry>)
