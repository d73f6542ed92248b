package ru.weldalix.chat.chatsdk.chatapi.model.attribute

import java.io.Serializable

/**
 * One value that a select or collection attribute offers.
 */
data class ChatAttributeClassifier(
    val key: String,
    val title: String
) : Serializable
