/*
 * Pairs a showcase id with a conversation id as one value.
 */
package ru.weldalix.chat.chatsdk.model

internal data class DialogInfo(
    val showcaseId: Long,
    val conversationId: Long
)
