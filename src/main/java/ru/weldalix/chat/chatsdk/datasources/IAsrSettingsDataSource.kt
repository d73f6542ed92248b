/*
 * Declares an asynchronous fetch of ASR settings for a showcase and an optional conversation, with
 * separate success and error callbacks.
 */
package ru.weldalix.chat.chatsdk.datasources

import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.model.AsrSettings

internal interface IAsrSettingsDataSource {
    fun getAsrSettings(
        showcaseId: Long,
        conversationId: Long?,
        onSuccess: (asrSettings: AsrSettings) -> Unit,
        onError: (error: ChatApi.ErrorResponse, throwable: Throwable) -> Unit
    )
}
