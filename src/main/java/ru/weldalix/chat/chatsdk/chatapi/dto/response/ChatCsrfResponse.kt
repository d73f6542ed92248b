/*
 * Response that holds the CSRF token, which may be null.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.response

class ChatCsrfResponse(val token: String?)
