/*
 * Sends a visitor's chat history to an email address through ChatApi and reports each outcome
 * either through onSuccess or as one SaveChatApiError passed to onError. The API answers through
 * two callbacks. In the response callback, the status decides between success and an input or
 * unknown error. In the failure callback, the error response and throwable are classified by
 * connectivity and HTTP code. An exception thrown while starting the call is also passed to
 * onError, so callers learn of failures through the callbacks.
 */
package ru.weldalix.chat.chatsdk.datasources.savechat

import android.content.Context
import android.util.Log

import java.lang.ref.WeakReference
import javax.net.ssl.HttpsURLConnection

import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatSaveToEmailRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse
import ru.weldalix.chat.chatsdk.util.Utils

internal class SaveChatDataSource(private val context: WeakReference<Context?>,
                                  private val chatApi: ChatApi) : ISaveChatDataSource {
    companion object {
        private const val TAG = "SaveChatDataSource"
    }

    override fun sendChatHistory(showcaseId: Long, email: String,
                                 onSuccess: () -> Unit, onError: (SaveChatApiError) -> Unit) {
        try {
            chatApi.sendChatHistory(showcaseId, ChatSaveToEmailRequest(email),
                    { response ->
                        if (response.status == ChatVisitorWebResponse.Result.OK) {
                            Log.d(TAG, "History to email send response: ${response.status}")
                            onSuccess()
                        } else {
                            Log.d(TAG, response.status.toString())
                            onError(adaptError(response))
                        }
                    },
                    { errorResponse, throwable ->
                        onError(adaptError(errorResponse, throwable).also {
                            Log.d(TAG, it.toString())
                        })
                    })
        } catch (e: Exception) {
            onError(SaveChatApiError.UnknownError(e).also {
                Log.d(TAG, it.toString())
            })
        }
    }

    /**
     * A non-OK status with field errors becomes InputError carrying them. With an empty error list
     * there is nothing specific to report, so it becomes UnknownError with the whole response in
     * its message.
     */
    private fun adaptError(response: ChatVisitorWebResponse<Any>): SaveChatApiError = if (response.errors.isNotEmpty()) {
        SaveChatApiError.InputError(response.errors)
    } else {
        SaveChatApiError.UnknownError(Exception("History to email send response, but error: $response"))
    }

    /**
     * The order of checks matters: a throwable wins over any code, and connectivity is checked
     * before the code, so being offline always yields NetworkError. Online examples: 503 gives
     * ServerError, 500 gives GateError, 404 gives ClientError and 302 gives UnknownError.
     */
    private fun adaptError(response: ChatApi.ErrorResponse?, throwable: Throwable?): SaveChatApiError {
        return when {
            throwable != null -> SaveChatApiError.UnknownError(throwable)
            Utils.isOnline(context.get()) -> when {
                response?.code == null -> SaveChatApiError.UnknownError(Exception("History to email send response code return null"))
                // A failure that still carries code 200 is treated as a rejection stated by the
                // server, so its error is passed through as FromServerError.
                response.code == HttpsURLConnection.HTTP_OK -> SaveChatApiError.FromServerError(response.error)
                response.code in 500..599 -> when (response.code) {
                    HttpsURLConnection.HTTP_INTERNAL_ERROR -> SaveChatApiError.GateError(response.code, response.error)
                    else -> SaveChatApiError.ServerError(response.code, response.error)
                }
                response.code in 400..499 -> SaveChatApiError.ClientError(response.code, response.error)
                else -> SaveChatApiError.UnknownError(Exception("History to email send response code return ${response.code}. Unknown code"))
            }
            else -> SaveChatApiError.NetworkError
        }
    }
}
