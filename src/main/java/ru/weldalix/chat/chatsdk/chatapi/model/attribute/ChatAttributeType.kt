/*
 * Kinds of form input that a ChatAttribute declares through its type field.
 */
package ru.weldalix.chat.chatsdk.chatapi.model.attribute

enum class ChatAttributeType {
    STRING,
    NUMBER,
    PHONE,
    EMAIL,
    SELECT,
    STRING_SELECT,
    RATING,
    COLLECTION,
    STRING_COLLECTION,
    PLACEHOLDER,
    MAIN_QUESTION
}
