package ru.weldalix.chat.chatsdk.datasources.permissions

import android.Manifest.permission
import android.content.Context
import ru.weldalix.chat.chatsdk.util.Utils

internal class PermissionsDatasource(private val applicationContext: Context) :
    IPermissionsDatasource {
    /**
     * Camera access counts as granted only when both CAMERA and WRITE_EXTERNAL_STORAGE are
     * granted.
     */
    override fun cameraPermissionsGranted(): Boolean {
        return Utils.isPermissionGranted(
            applicationContext,
            permission.CAMERA
        ) && Utils.isPermissionGranted(applicationContext, permission.WRITE_EXTERNAL_STORAGE)
    }

    override fun readStoragePermissionsGranted(): Boolean {
        return Utils.isPermissionGranted(applicationContext, permission.READ_EXTERNAL_STORAGE)
    }
}
