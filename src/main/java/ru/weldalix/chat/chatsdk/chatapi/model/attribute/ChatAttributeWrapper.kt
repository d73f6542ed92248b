package ru.weldalix.chat.chatsdk.chatapi.model.attribute

import java.io.Serializable

/**
 * valueObject is the raw JSON value: a string, a map with a "key" or a list of such maps.
 */
class ChatAttributeWrapper(
    val attribute: ChatAttribute,
    val valueObject: Any?,
    val attributeAvailableValues: List<ChatAttributeClassifier>?
) : Serializable
