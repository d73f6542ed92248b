/*
 * Starts camera capture of a photo into a caller-supplied Uri and reports the outcome through a
 * replaying flow. The launcher callback and any launch failure each publish one
 * MediaRequestResult, which observeAttachmentRequest hands to collectors.
 */
package ru.weldalix.chat.chatsdk.datasources.attachments

import android.net.Uri
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import ru.weldalix.chat.chatsdk.model.UnknownError

internal class PhotoAttachmentDatasource(fragment: Fragment) : IMediaAttachmentDatasource {
    /**
     * Replay of one with the oldest value dropped on overflow means tryEmit never fails, and a
     * late collector still sees the last result.
     */
    private val attachmentRequestFlow = MutableSharedFlow<MediaRequestResult>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * Registering in the initializer meets the AndroidX rule that launchers be registered before
     * the fragment is created. A false result from TakePicture maps to Cancel.
     */
    private val takePhotoLauncher: ActivityResultLauncher<Uri> =
        fragment.registerForActivityResult(
            contract = ActivityResultContracts.TakePicture(),
            callback = { attachmentRequestFlow.tryEmit(if (it) MediaRequestResult.Success else MediaRequestResult.Cancel) }
        )

    override fun observeAttachmentRequest(): Flow<MediaRequestResult> = attachmentRequestFlow

    override fun requestForAttachment(uri: Uri) {
        try {
            // A launch failure, such as no app handling the capture intent, is logged and turned
            // into Failed(UnknownError) instead of being thrown.
            takePhotoLauncher.launch(uri)
        } catch (e: Exception) {
            Log.w(TAG, e)
            attachmentRequestFlow.tryEmit(MediaRequestResult.Failed(UnknownError))
        }
    }

    companion object {
        private val TAG = PhotoAttachmentDatasource::class.java.canonicalName
    }

}
