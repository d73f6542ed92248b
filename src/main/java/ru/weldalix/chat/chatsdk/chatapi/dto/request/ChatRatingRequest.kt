/*
 * Request body that holds a single integer rating sent to the server.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.request

class ChatRatingRequest(val rating: Int)
