/*
 * One form attribute: its key, title, type, phone-mask flag and validation error text.
 */
package ru.weldalix.chat.chatsdk.chatapi.model.attribute

import java.io.Serializable

class ChatAttribute(
    val key: String,
    val title: String?,
    val type: ChatAttributeType,
    val usePhoneMask: Boolean,
    val validationErrorText: String?
) : Serializable
