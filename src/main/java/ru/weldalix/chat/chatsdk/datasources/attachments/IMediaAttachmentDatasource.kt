/*
 * Starts a media attachment request for a Uri and exposes its outcomes as a flow.
 */
package ru.weldalix.chat.chatsdk.datasources.attachments

import android.net.Uri

import kotlinx.coroutines.flow.Flow

internal interface IMediaAttachmentDatasource {

    fun observeAttachmentRequest(): Flow<MediaRequestResult>

    fun requestForAttachment(uri: Uri)
}
