/*
 * Classifies an ErrorResponse as a ChatApiError. Connectivity is checked first, so any response
 * while offline becomes NetworkError whatever its code.
 */
package ru.weldalix.chat.chatsdk.util.ext

import android.content.Context

import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.model.errors.ChatApiError
import ru.weldalix.chat.chatsdk.util.Utils

internal fun ChatApi.ErrorResponse.getTypeOfErrorByCode(context: Context): ChatApiError =
    if (!Utils.isOnline(context)) {
        ChatApiError.NetworkError
    } else if (code == null) {
        ChatApiError.UnknownError(Exception("Error response code returned null"))
    } else {
        when (code) {
            // A 200 code still yields an error, a CommonError carrying the server's error text.
            // For example, 404 gives ClientError, 503 gives ServerError and 302 gives
            // UnknownError.
            200 -> ChatApiError.CommonError(error)
            in 400..499 -> ChatApiError.ClientError(code!!, error)
            in 500..599 -> ChatApiError.ServerError(code!!, error)
            else -> ChatApiError.UnknownError(Exception("Error response code returned $code. Unknown code"))
        }
    }
