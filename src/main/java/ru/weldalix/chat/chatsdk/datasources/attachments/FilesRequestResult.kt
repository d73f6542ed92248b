/*
 * Outcome of a file pick: the chosen content Uri, a failure reason, or user cancellation.
 */
package ru.weldalix.chat.chatsdk.datasources.attachments

import android.net.Uri

import ru.weldalix.chat.chatsdk.model.AttachmentRequestFailed

internal sealed class FilesRequestResult {
    data class Success(val uri: Uri) : FilesRequestResult()
    data class Failed(val reason: AttachmentRequestFailed) : FilesRequestResult()
    object Cancel : FilesRequestResult()
}
