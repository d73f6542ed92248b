/*
 * Request body that holds the one email address for a save-to-email action.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.request

class ChatSaveToEmailRequest(val email: String)
