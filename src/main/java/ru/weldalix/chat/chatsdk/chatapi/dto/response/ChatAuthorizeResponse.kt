/*
 * Response that wraps the AuthData the server returns, including its visitor id.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.response

import ru.weldalix.chat.chatsdk.chatapi.model.AuthData

class ChatAuthorizeResponse(val authData: AuthData)
