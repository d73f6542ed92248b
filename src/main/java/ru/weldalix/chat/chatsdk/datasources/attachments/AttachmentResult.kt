/*
 * Outcome of an attachment request: the picked file's info or a failure reason.
 */
package ru.weldalix.chat.chatsdk.datasources.attachments

import ru.weldalix.chat.chatsdk.model.AttachmentRequestFailed
import ru.weldalix.chat.chatsdk.ui.FileInfo

internal sealed class AttachmentResult {
    data class Success(val fileInfo: FileInfo) : AttachmentResult()
    data class Failed(val reason: AttachmentRequestFailed) : AttachmentResult()
}
