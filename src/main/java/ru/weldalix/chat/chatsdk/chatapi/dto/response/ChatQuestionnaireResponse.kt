/*
 * Questionnaire form: its fields, plus a sheet that holds an optional header.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.response

import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField

class ChatQuestionnaireResponse(
    val fields: List<ChatInitField>,
    val sheet: ExtraInfo
)
