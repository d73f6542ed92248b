/*
 * Requests completion suggestions for one text after a one-second delay and reports them to the
 * controller's suggestions listener.
 */
package ru.weldalix.chat.chatsdk.controller

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

internal class SuggestionRequest(
    private val controller: InputController,
    private val textToComplete: String
) {

    suspend fun fetch() {
        // Cancelling the coroutine during this delay prevents the API call.
        delay(TimeUnit.SECONDS.toMillis(1))
        val showcaseId = controller.chatController.getShowcaseId()
        val conversationId = controller.chatController.getConversationId()
        // A conversation id of 0 is passed as null, and the returned call is kept on the
        // controller.
        controller.lastSuggestionCall = controller.chatApi.getSuggestion(
            showcaseId,
            if (conversationId == 0L) null else conversationId,
            textToComplete,
            { response ->
                if (controller.currentText != null && controller.currentText!!.isNotEmpty()) {
                    if (controller.suggestionsListener != null) {
                        controller.suggestionsListener!!.accept(response.result.orEmpty())
                        controller.suggestionCache.put(textToComplete, response.result.orEmpty())
                    }
                } else {
                    if (controller.suggestionsListener != null) {
                        controller.suggestionsListener!!.accept(emptyList())
                    }
                }
            }
        ) { _, _ ->
            if (controller.suggestionsListener != null) {
                controller.suggestionsListener!!.accept(emptyList())
            }
        }
    }
}
