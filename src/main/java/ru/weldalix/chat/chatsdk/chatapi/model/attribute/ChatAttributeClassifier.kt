package ru.weldalix.chat.chatsdk.chatapi.model.attribute

import java.io.Serializable

/**
 * One value that a select or collection attribute offers. Its string form is the key, which the questionnaire's
 * select sends as the answer.
 */
data class ChatAttributeClassifier(
    val key: String,
    val title: String
) : Serializable {
    override fun toString() = key
}
