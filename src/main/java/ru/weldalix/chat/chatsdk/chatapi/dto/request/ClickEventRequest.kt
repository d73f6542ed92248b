/*
 * Pairs a selection event's id with the key of a clicked button.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.request

data class ClickEventRequest(
    val selectionEventId: Long,
    val buttonKey: String
)
