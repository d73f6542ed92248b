/*
 * Contract for launching a file pick and observing its results as a flow.
 */
package ru.weldalix.chat.chatsdk.datasources.attachments

import kotlinx.coroutines.flow.Flow

internal interface IFilesAttachmentDatasource {

    fun observeAttachmentRequest(): Flow<FilesRequestResult>

    fun requestForAttachment()
}
