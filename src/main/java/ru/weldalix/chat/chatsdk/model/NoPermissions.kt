/*
 * Attachment failure case recording which AttachmentType the permission problem concerns.
 */
package ru.weldalix.chat.chatsdk.model

internal data class NoPermissions(
    val attachmentType: AttachmentType
) : AttachmentRequestFailed()
