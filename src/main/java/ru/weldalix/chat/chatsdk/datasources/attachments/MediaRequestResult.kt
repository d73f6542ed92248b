/*
 * Outcome of a media attachment request: success without payload, a failure reason, or
 * cancellation.
 */
package ru.weldalix.chat.chatsdk.datasources.attachments

import ru.weldalix.chat.chatsdk.model.AttachmentRequestFailed

internal sealed class MediaRequestResult {
    object Success : MediaRequestResult()
    data class Failed(val reason: AttachmentRequestFailed) : MediaRequestResult()
    object Cancel : MediaRequestResult()
}
