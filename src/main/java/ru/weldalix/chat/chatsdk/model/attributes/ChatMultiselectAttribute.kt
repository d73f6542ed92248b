package ru.weldalix.chat.chatsdk.model.attributes

import kotlin.Pair
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeClassifier

class ChatMultiselectAttribute(
    key: String,
    title: String
) : ChatCollectionAttribute(key, title) {
    /**
     * Stays null until assigned; each pair couples a classifier with a boolean flag.
     */
    var selectedAttributes: List<Pair<ChatAttributeClassifier, Boolean>>? = null
}
