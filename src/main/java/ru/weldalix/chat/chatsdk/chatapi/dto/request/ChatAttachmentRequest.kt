/*
 * Request body linking an uploaded file id to a caption, a duration and a reply.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.request

internal data class ChatAttachmentRequest(
    val text: String = "",
    val fileId: Long,
    val duration: Long = 0,
    val replyId: Long? = null
)
