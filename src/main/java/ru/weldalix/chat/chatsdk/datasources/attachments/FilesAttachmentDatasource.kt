/*
 * Opens the system content picker from a fragment and reports each outcome as a FilesRequestResult
 * on a shared flow. requestForAttachment launches the picker with the MIME filter. The registered
 * callback emits Success with the picked Uri, Failed when GetContentOk has no content, and Cancel
 * for any other result.
 */
package ru.weldalix.chat.chatsdk.datasources.attachments

import android.util.Log

import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

import ru.weldalix.chat.chatsdk.datasources.attachments.contracts.GetContentContract
import ru.weldalix.chat.chatsdk.model.UnknownError

internal class FilesAttachmentDatasource(
    fragment: Fragment,
    private val selectableFilesRegex: String = "*/*",
) : IFilesAttachmentDatasource {

    override fun observeAttachmentRequest(): Flow<FilesRequestResult> = attachmentRequestFlow

    override fun requestForAttachment() {
        try {
            takeFileLauncher.launch(selectableFilesRegex)
        } catch (ex: Exception) {
            // A launch failure is reported on the same flow, so collectors see a single stream of
            // outcomes.
            Log.w(TAG, ex)
            attachmentRequestFlow.tryEmit(
                FilesRequestResult.Failed(
                    UnknownError
                )
            )
        }
    }

    /**
     * Replay of 1 with drop-oldest means tryEmit never fails, and a collector that subscribes late
     * still receives the latest result.
     */
    private val attachmentRequestFlow: MutableSharedFlow<FilesRequestResult> = MutableSharedFlow(
        1,
        0,
        BufferOverflow.DROP_OLDEST
    )

    /**
     * Registration runs during construction, so the datasource must be created before the fragment
     * reaches the started state.
     */
    private val takeFileLauncher: ActivityResultLauncher<String> =
        fragment.registerForActivityResult(GetContentContract()) { result ->
            if (result is GetContentOk) {
                if (result.content != null) {
                    attachmentRequestFlow.tryEmit(FilesRequestResult.Success(result.content))
                } else {
                    attachmentRequestFlow.tryEmit(FilesRequestResult.Failed(UnknownError))
                }
            } else {
                attachmentRequestFlow.tryEmit(FilesRequestResult.Cancel)
            }
        }

    private companion object {
        private val TAG: String = FilesAttachmentDatasource::class.java.canonicalName
    }
}
