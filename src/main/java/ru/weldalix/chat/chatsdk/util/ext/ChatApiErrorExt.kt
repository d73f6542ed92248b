/*
 * Converts a low-level ChatApiError into the user-facing ChatError family. Every case except a
 * common error takes its display text from string resources. The `when` has no else branch, so any
 * new ChatApiError subtype needs its own branch here.
 */
package ru.weldalix.chat.chatsdk.util.ext

import android.content.Context

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.model.errors.ChatApiError
import ru.weldalix.chat.chatsdk.model.errors.ChatError
import ru.weldalix.chat.chatsdk.model.errors.CommonError
import ru.weldalix.chat.chatsdk.model.errors.ConnectionError
import ru.weldalix.chat.chatsdk.model.errors.ServerError
import ru.weldalix.chat.chatsdk.model.errors.UnknownError

/**
 * commonErrorMessage is used only when a CommonError has a null errorMessage. If both are null,
 * the result carries a null message.
 */
internal fun ChatApiError.toChatError(context: Context, commonErrorMessage: String? = null): ChatError {
    return when (this) {
        is ChatApiError.CommonError -> CommonError(errorMessage ?: commonErrorMessage)
        is ChatApiError.NetworkError -> ConnectionError(context.getString(R.string.nchat_connection_state_disconnected))
        is ChatApiError.ServerError -> ServerError(context.getString(R.string.nchat_error_service_unavailable))
        is ChatApiError.UnknownError, is ChatApiError.ClientError -> UnknownError(context.getString(R.string.nchat_error_unknown_error))
    }
}
