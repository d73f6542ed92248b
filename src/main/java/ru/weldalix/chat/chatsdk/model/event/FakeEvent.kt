package ru.weldalix.chat.chatsdk.model.event

/**
 * An event created on the device that the server has not confirmed yet, found again by guid.
 */
interface FakeEvent {
    val guid: String
    var isFailed: Boolean

    fun getText(): String?

    fun getConversationId(): Long
}
