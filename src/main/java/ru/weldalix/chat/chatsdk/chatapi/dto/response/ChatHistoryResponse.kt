/*
 * Response that wraps one ChatDialogEventsResponse under the JSON key events.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.response

class ChatHistoryResponse(val events: ChatDialogEventsResponse)
