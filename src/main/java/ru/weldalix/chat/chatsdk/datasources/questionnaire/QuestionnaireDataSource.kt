/*
 * Fetches a conversation's questionnaire fields and submits answers to them, reporting every
 * result through callbacks rather than return values. getQuestionnaireAttributes hands non-empty
 * fields and the sheet info to onSuccess, and treats a null response or an empty field list as
 * onEmpty. submitQuestionnaire sends the answers and, only when the reply status is OK, chains
 * into finishQuestionnaire, so onComplete fires after both calls. Failures go through one of the
 * two adaptError overloads, which turn transport errors, HTTP codes and reply error lists into
 * QuestionnaireApiError variants.
 */
package ru.weldalix.chat.chatsdk.datasources.questionnaire

import android.content.Context
import android.util.Log

import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatQuestionnaireSubmitRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ExtraInfo
import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField
import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry
import ru.weldalix.chat.chatsdk.util.Utils

/**
 * The Context is needed only for the connectivity check inside adaptError.
 */
internal class QuestionnaireDataSource(
    private val context: Context,
    private val chatApi: ChatApi
) : IQuestionnaireDataSource {
    companion object {
        private const val TAG = "QuestionnaireDataSource"
    }

    override fun getQuestionnaireAttributes(
        showcaseId: Long, conversationId: Long,
        onSuccess: (Pair<List<ChatInitField>, ExtraInfo>) -> Unit,
        onEmpty: () -> Unit,
        onError: (error: QuestionnaireApiError) -> Unit
    ) {
        // The catch handles exceptions thrown while the call is being made and reports them as
        // UnknownError through the same onError callback.
        try {
            chatApi.getQuestionnaireCall(showcaseId, conversationId, { questionnaireResponse ->
                if (questionnaireResponse == null) {
                    onEmpty()
                    return@getQuestionnaireCall
                }
                val fields = questionnaireResponse.fields
                // An empty field list is logged as an error but reaches the caller as onEmpty, the
                // same as a null response.
                if (fields.isNotEmpty()) {
                    onSuccess(Pair(fields, questionnaireResponse.sheet))
                } else {
                    Log.e(TAG, "getQuestionnaireAttributes return empty fields")
                    onEmpty()
                }
            }, { error, throwable ->
                val adaptedError = adaptError(error, throwable)
                Log.d(TAG, adaptedError.toString())
                onError(adaptedError)
            })
        } catch (e: Exception) {
            val error = QuestionnaireApiError.UnknownError(e)
            Log.d(TAG, error.toString())
            onError(error)
        }
    }

    override fun submitQuestionnaire(
        showcaseId: Long, conversationId: Long, answers: List<ChatKeyValueEntry>,
        onComplete: () -> Unit,
        onError: (error: QuestionnaireApiError) -> Unit
    ) {
        try {
            chatApi.submitQuestionnaireCall(showcaseId, conversationId, ChatQuestionnaireSubmitRequest(answers), { result ->
                if (result.status == ChatVisitorWebResponse.Result.OK) {
                    Log.d(TAG, "Submit questionnaire response: ${result.status}")
                    // The questionnaire is finished only after a successful submit, and onComplete
                    // is passed along so the caller hears back once the finish call replies.
                    finishQuestionnaire(showcaseId, conversationId, onComplete, onError)
                } else {
                    val error = adaptError(result)
                    Log.d(TAG, error.toString())
                    onError(error)
                }
            }, { error, throwable ->
                val adaptedError = adaptError(error, throwable)
                Log.d(TAG, adaptedError.toString())
                onError(adaptedError)
            })
        } catch (e: Exception) {
            val error = QuestionnaireApiError.UnknownError(e)
            Log.d(TAG, error.toString())
            onError(error)
        }
    }

    private fun finishQuestionnaire(
        showcaseId: Long, conversationId: Long,
        onComplete: () -> Unit,
        onError: (error: QuestionnaireApiError) -> Unit
    ) {
        try {
            chatApi.finishQuestionnaireCall(showcaseId, conversationId, { result ->
                Log.d(TAG, "Finish questionnaire response: ${result.status}")
                onComplete()
            }, { error, throwable ->
                val adaptedError = adaptError(error, throwable)
                Log.d(TAG, adaptedError.toString())
                onError(adaptedError)
            })
        } catch (e: Exception) {
            val error = QuestionnaireApiError.UnknownError(e)
            Log.d(TAG, error.toString())
            onError(error)
        }
    }

    private fun adaptError(response: ChatVisitorWebResponse<Any>): QuestionnaireApiError {
        // A non-empty errors list becomes InputError carrying those entries; with an empty list
        // there is nothing specific to report, so the whole response text is wrapped in an
        // UnknownError.
        return if (response.errors.isNotEmpty()) {
            QuestionnaireApiError.InputError(response.errors)
        } else {
            val throwable = Exception("Submit questionnaire response, but error: $response")
            QuestionnaireApiError.UnknownError(throwable)
        }
    }

    private fun adaptError(response: ChatApi.ErrorResponse?, caught: Throwable?): QuestionnaireApiError {
        // Order matters here: a thrown Throwable wins even when offline, and an offline device
        // yields NetworkError whatever code the response holds. When online, 404 maps to
        // ClientError, 503 to ServerError, and 302 or a missing code to UnknownError.
        return when {
            caught != null -> {
                QuestionnaireApiError.UnknownError(caught)
            }
            Utils.isOnline(context) -> {
                if (response?.code != null) {
                    val code = response.code!!
                    when {
                        code in 400..499 -> QuestionnaireApiError.ClientError(response.code, response.error)
                        code in 500..599 -> QuestionnaireApiError.ServerError(response.code, response.error)
                        else -> QuestionnaireApiError.UnknownError(Exception("Questionnaire response code return ${response.code}. Unknown code"))
                    }
                } else {
                    QuestionnaireApiError.UnknownError(Exception("Questionnaire response code return null"))
                }
            }
            else -> {
                QuestionnaireApiError.NetworkError
            }
        }
    }
}
