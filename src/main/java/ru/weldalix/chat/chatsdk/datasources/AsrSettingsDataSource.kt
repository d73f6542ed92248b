/*
 * Fetches ASR settings for a showcase and an optional conversation by passing the request straight
 * to ChatApi.getAsrSettingsForGrps, then relaying its result, or its error and throwable, to the
 * caller's callbacks.
 */
package ru.weldalix.chat.chatsdk.datasources

import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.model.AsrSettings

internal class AsrSettingsDataSource(private val chatApi: ChatApi) : IAsrSettingsDataSource {

    override fun getAsrSettings(
        showcaseId: Long,
        conversationId: Long?,
        onSuccess: (AsrSettings) -> Unit,
        onError: (ChatApi.ErrorResponse, Throwable) -> Unit
    ) {
        chatApi.getAsrSettingsForGrps(showcaseId, conversationId, {
            onSuccess(it)
        }, { error, throwable ->
            onError(error, throwable)
        })
    }

}
