/*
 * Lets the user attach a photo, video or file and reports each outcome on one shared result
 * stream. Photo and video requests check for a camera and camera permission, create a target file,
 * store its Uri in the saved state, and then start the request. When a media request succeeds, its
 * observer reads that stored Uri back. File requests need only read-storage permission and return
 * their own Uri. Every Uri, from either source, is checked for readable info and for size before a
 * Success is emitted.
 */
package ru.weldalix.chat.chatsdk.fragment

import android.net.Uri
import android.util.Log

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import ru.weldalix.chat.chatsdk.datasources.IFileInfoDatasource
import ru.weldalix.chat.chatsdk.datasources.IHardwareSettingsDatasource
import ru.weldalix.chat.chatsdk.datasources.attachments.AttachmentResult
import ru.weldalix.chat.chatsdk.datasources.attachments.FilesRequestResult
import ru.weldalix.chat.chatsdk.datasources.attachments.IFilesAttachmentDatasource
import ru.weldalix.chat.chatsdk.datasources.attachments.IFilesDatasource
import ru.weldalix.chat.chatsdk.datasources.attachments.IMediaAttachmentDatasource
import ru.weldalix.chat.chatsdk.datasources.attachments.MediaRequestResult
import ru.weldalix.chat.chatsdk.datasources.permissions.IPermissionsDatasource
import ru.weldalix.chat.chatsdk.model.AttachmentFileConfig
import ru.weldalix.chat.chatsdk.model.AttachmentType
import ru.weldalix.chat.chatsdk.model.ExtraFileSize
import ru.weldalix.chat.chatsdk.model.HardwareCameraProblem
import ru.weldalix.chat.chatsdk.model.NoPermissions
import ru.weldalix.chat.chatsdk.model.OpenFileError
import ru.weldalix.chat.chatsdk.model.UnknownError
import ru.weldalix.chat.chatsdk.ui.FileInfo

internal class AttachmentViewModel(
    private val photoAttachmentDatasource: IMediaAttachmentDatasource,
    private val videoAttachmentDatasource: IMediaAttachmentDatasource,
    private val filesAttachmentDatasource: IFilesAttachmentDatasource,
    private val fileInfoDatasource: IFileInfoDatasource,
    private val permissionsDatasource: IPermissionsDatasource,
    private val hardwareSettingsDatasource: IHardwareSettingsDatasource,
    private val filesDatasource: IFilesDatasource,
    private val photoAttachmentFileConfig: AttachmentFileConfig,
    private val videoAttachmentFileConfig: AttachmentFileConfig,
    private val maxFileSize: Long,
    private val savedStateHandle: SavedStateHandle
) : ViewModel() {

    companion object {
        private const val SAVED_ATTACHMENT_PREPARED_URI = "saved_attachment_prepared_uri"
        private val TAG = AttachmentViewModel::class.java.canonicalName
    }

    /**
     * With replay of 1 and DROP_OLDEST, tryEmit never fails here. A collector that subscribes
     * late, for example after a configuration change, still receives the most recent result.
     */
    private val attachmentFlow = MutableSharedFlow<AttachmentResult>(
        replay = 1,
        extraBufferCapacity = 0,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * The observers start when the ViewModel is built and run in viewModelScope. They are
     * cancelled when the ViewModel is cleared, so results arriving after that are never handled.
     */
    init {
        observeMediaAttachmentDatasource(photoAttachmentDatasource)
        observeMediaAttachmentDatasource(videoAttachmentDatasource)
        observeFilesAttachmentDatasource(filesAttachmentDatasource)
    }

    fun observeAttachmentFlow(): Flow<AttachmentResult> = attachmentFlow

    private fun observeMediaAttachmentDatasource(attachmentDatasource: IMediaAttachmentDatasource) {
        attachmentDatasource.observeAttachmentRequest().onEach { result ->
            when (result) {
                is MediaRequestResult.Success -> {
                    // A media Success carries no Uri, so the Uri stored before the request is used
                    // instead. Because it lives in SavedStateHandle, it can still be found after
                    // the process is recreated. If nothing is stored, the result is reported as
                    // UnknownError.
                    getAttachmentPreparedUri()?.also {
                        handleFileUri(it)
                        // Clearing the Uri after use keeps a later Success from handling the same
                        // file twice.
                        removeAttachmentPreparedUri()
                    } ?: attachmentFlow.tryEmit(AttachmentResult.Failed(UnknownError))
                }
                is MediaRequestResult.Cancel -> {
                    Log.i(TAG, attachmentDatasource::class.java.simpleName + " cancel")
                    // A cancelled capture also drops the stored Uri, so a following request starts
                    // with no stale value.
                    removeAttachmentPreparedUri()
                }
                is MediaRequestResult.Failed -> {
                    attachmentFlow.tryEmit(AttachmentResult.Failed(result.reason))
                    // The stored Uri is cleared only after the failure has been emitted; either
                    // order leaves the same final state.
                    removeAttachmentPreparedUri()
                }
            }
        }.launchIn(viewModelScope)
    }

    private fun observeFilesAttachmentDatasource(attachmentDatasource: IFilesAttachmentDatasource) {
        attachmentDatasource.observeAttachmentRequest().onEach { result ->
            when (result) {
                is FilesRequestResult.Success -> handleFileUri(result.uri)
                is FilesRequestResult.Cancel -> {
                    Log.i(TAG, attachmentDatasource::class.java.simpleName + " cancel")
                }
                is FilesRequestResult.Failed -> {
                    // Unlike the media path, a file request leaves nothing in saved state that
                    // would need clearing.
                    attachmentFlow.tryEmit(AttachmentResult.Failed(result.reason))
                }
            }
        }.launchIn(viewModelScope)
    }

    /**
     * A null FileInfo emits OpenFileError. A file of size 0 emits nothing at all. Otherwise the
     * size decides the result: with maxFileSize 10, a size of 10 gives Success and a size of 11
     * gives ExtraFileSize(10).
     */
    private fun handleFileUri(uri: Uri) {
        fileInfoDatasource.getFileInfo(uri)?.also { fileInfo ->
            if (fileIsNotEmpty(fileInfo)) {
                if (fileSizeIsOk(fileInfo)) {
                    attachmentFlow.tryEmit(AttachmentResult.Success(fileInfo))
                } else {
                    attachmentFlow.tryEmit(AttachmentResult.Failed(ExtraFileSize(maxFileSize)))
                }
            }
        } ?: attachmentFlow.tryEmit(AttachmentResult.Failed(OpenFileError))
    }

    fun requestForAttachmentPhoto() {
        requestForAttachmentMedia(photoAttachmentFileConfig,
            photoAttachmentDatasource, AttachmentType.PHOTO)
    }

    fun requestForAttachmentVideo() {
        requestForAttachmentMedia(videoAttachmentFileConfig,
            videoAttachmentDatasource, AttachmentType.VIDEO)
    }

    fun requestForAttachmentFile() {
        // Only read-storage permission is checked here; no camera or prepared file is involved.
        if (permissionsDatasource.readStoragePermissionsGranted()) {
            filesAttachmentDatasource.requestForAttachment()
        } else {
            attachmentFlow.tryEmit(AttachmentResult.Failed(NoPermissions(AttachmentType.FILE)))
        }
    }

    private fun requestForAttachmentMedia(attachmentFileConfig: AttachmentFileConfig,
                                          attachmentDatasource: IMediaAttachmentDatasource,
                                          attachmentType: AttachmentType) {
        // The checks run in a fixed order: camera hardware, then camera permission, then file
        // creation. The first check that fails sets the error, so a device without a camera
        // reports HardwareCameraProblem even if permission is also missing.
        if (hardwareSettingsDatasource.deviceHasHardwareCamera()) {
            if (permissionsDatasource.cameraPermissionsGranted()) {
                prepareFileUri(attachmentFileConfig)?.also {
                    // The Uri is saved before the request starts, so the Success handler can find
                    // it when the result comes back.
                    saveAttachmentPreparedUri(it)
                    attachmentDatasource.requestForAttachment(it)
                } ?: attachmentFlow.tryEmit(AttachmentResult.Failed(UnknownError))
            } else {
                attachmentFlow.tryEmit(AttachmentResult.Failed(NoPermissions(attachmentType)))
            }
        } else {
            attachmentFlow.tryEmit(AttachmentResult.Failed(HardwareCameraProblem))
        }
    }

    /**
     * This may return null, which the caller reports as UnknownError.
     */
    private fun prepareFileUri(fileFilters: AttachmentFileConfig)
            = filesDatasource.createNewFile(fileFilters.directoryName, fileFilters.maskFileName,
        fileFilters.suffix, fileFilters.rootDirectoryType)

    private fun fileIsNotEmpty(fileInfo: FileInfo) = fileInfo.size > 0

    /**
     * The limit is inclusive: a file exactly maxFileSize bytes long is accepted.
     */
    private fun fileSizeIsOk(fileInfo: FileInfo) = fileInfo.size <= maxFileSize

    private fun saveAttachmentPreparedUri(uri: Uri) {
        savedStateHandle[SAVED_ATTACHMENT_PREPARED_URI] = uri
    }

    private fun getAttachmentPreparedUri(): Uri? {
        return savedStateHandle.get(SAVED_ATTACHMENT_PREPARED_URI)
    }

    /**
     * This runs on both cancel and failure, so a stored Uri never outlives the request it was made
     * for.
     */
    private fun removeAttachmentPreparedUri() {
        savedStateHandle.remove<Uri>(SAVED_ATTACHMENT_PREPARED_URI)
    }
}
