package ru.weldalix.chat.chatsdk.datasources.attachments

/**
 * Outcome of the content picker: [GetContentOk] or [GetContentCanceled].
 */
internal sealed interface GetContentResult

internal object GetContentCanceled : GetContentResult
