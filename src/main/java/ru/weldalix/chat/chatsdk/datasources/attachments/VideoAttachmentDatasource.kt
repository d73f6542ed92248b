/*
 * Starts video recording into a caller-supplied Uri through TakeVideoContract, configured with the
 * given size limit and quality, and reports the outcome through a replaying flow. Success, cancel
 * and launch failure each arrive as one MediaRequestResult for collectors of
 * observeAttachmentRequest.
 */
package ru.weldalix.chat.chatsdk.datasources.attachments

import android.net.Uri
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import ru.weldalix.chat.chatsdk.datasources.attachments.contracts.TakeVideoContract
import ru.weldalix.chat.chatsdk.model.UnknownError

internal class VideoAttachmentDatasource(
    fragment: Fragment,
    fileSizeLimit: Long,
    videoQuality: Int
): IMediaAttachmentDatasource {
    /**
     * Holds only the latest result. Dropping the oldest value keeps tryEmit from failing, and a
     * collector that subscribes after the result still receives it.
     */
    private val attachmentRequestFlow = MutableSharedFlow<MediaRequestResult>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * This must be created before the fragment is created, as AndroidX requires. A false result
     * maps to Cancel.
     */
    private val takeVideoLauncher: ActivityResultLauncher<Uri> =
        fragment.registerForActivityResult(
            contract = TakeVideoContract(sizeLimit = fileSizeLimit, videoQuality = videoQuality),
            callback = { attachmentRequestFlow.tryEmit(if (it) MediaRequestResult.Success else MediaRequestResult.Cancel) })

    override fun observeAttachmentRequest(): Flow<MediaRequestResult> = attachmentRequestFlow

    override fun requestForAttachment(uri: Uri) {
        try {
            // Exceptions from launch are logged and reported as Failed instead of being thrown.
            takeVideoLauncher.launch(uri)
        } catch (e: Exception) {
            Log.w(TAG, e)
            attachmentRequestFlow.tryEmit(MediaRequestResult.Failed(UnknownError))
        }
    }

    companion object {
        private val TAG = VideoAttachmentDatasource::class.java.canonicalName
    }

}
