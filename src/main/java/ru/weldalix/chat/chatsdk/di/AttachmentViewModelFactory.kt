/*
 * Creates AttachmentViewModel instances for a SavedStateRegistryOwner. Each model is given the
 * attachment, file info, permission, hardware settings and file data sources, the photo and video
 * configs, the size limit, and the SavedStateHandle that AbstractSavedStateViewModelFactory
 * prepares. The factory keeps these dependencies and passes the same instances to every model it
 * creates. The owner and default arguments go only to the superclass, which uses them to restore
 * and seed the handle.
 */
package ru.weldalix.chat.chatsdk.di

import android.os.Bundle

import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner

import ru.weldalix.chat.chatsdk.datasources.IFileInfoDatasource
import ru.weldalix.chat.chatsdk.datasources.IHardwareSettingsDatasource
import ru.weldalix.chat.chatsdk.datasources.attachments.IFilesAttachmentDatasource
import ru.weldalix.chat.chatsdk.datasources.attachments.IFilesDatasource
import ru.weldalix.chat.chatsdk.datasources.attachments.IMediaAttachmentDatasource
import ru.weldalix.chat.chatsdk.datasources.permissions.IPermissionsDatasource
import ru.weldalix.chat.chatsdk.fragment.AttachmentViewModel
import ru.weldalix.chat.chatsdk.model.AttachmentFileConfig

/**
 * The photo and video sources share one interface type, and so do the two configs, so only the
 * argument order keeps them apart. Swapping either pair still compiles but mixes up photo and
 * video handling in the created model.
 */
internal class AttachmentViewModelFactory(private val photoAttachmentDatasource: IMediaAttachmentDatasource,
                                          private val videoAttachmentDatasource: IMediaAttachmentDatasource,
                                          private val filesAttachmentDatasource: IFilesAttachmentDatasource,
                                          private val fileInfoDatasource: IFileInfoDatasource,
                                          private val permissionsDatasource: IPermissionsDatasource,
                                          private val hardwareSettingsDatasource: IHardwareSettingsDatasource,
                                          private val filesDatasource: IFilesDatasource,
                                          private val photoAttachmentFileConfig: AttachmentFileConfig,
                                          private val videoAttachmentFileConfig: AttachmentFileConfig,
                                          private val maxFileSize: Long,
                                          owner: SavedStateRegistryOwner,
                                          defaultArgs: Bundle?) :
        AbstractSavedStateViewModelFactory(owner, defaultArgs) {

    /**
     * AttachmentViewModel is the only class this factory builds. Asking a ViewModelProvider that
     * uses this factory for any other class throws IllegalArgumentException. The unchecked cast to
     * T holds because that branch runs only when modelClass is exactly AttachmentViewModel's
     * class.
     */
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T =
            when (modelClass) {
                AttachmentViewModel::class.java -> AttachmentViewModel(photoAttachmentDatasource,
                        videoAttachmentDatasource,
                        filesAttachmentDatasource,
                        fileInfoDatasource,
                        permissionsDatasource,
                        hardwareSettingsDatasource,
                        filesDatasource,
                        photoAttachmentFileConfig,
                        videoAttachmentFileConfig,
                        maxFileSize,
                        handle) as T
                else -> throw IllegalArgumentException("Unknown ViewModel class")
            }
}
