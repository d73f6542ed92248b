package ru.weldalix.chat.chatsdk.datasources.permissions

import android.Manifest.permission
import android.content.Context
import android.os.Build
import ru.weldalix.chat.chatsdk.util.Utils

internal class PermissionsDatasource(private val applicationContext: Context) :
    IPermissionsDatasource {
    /**
     * Camera access counts as granted only when CAMERA is granted and, below Android 10 (where the
     * fragments ask for it too), WRITE_EXTERNAL_STORAGE.
     */
    override fun cameraPermissionsGranted(): Boolean {
        return Utils.isPermissionGranted(
            applicationContext,
            permission.CAMERA
        ) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || Utils.isPermissionGranted(applicationContext, permission.WRITE_EXTERNAL_STORAGE))
    }

    // From Android 10 the fragments ask for no storage permission to pick a file (the picker grants access).
    override fun readStoragePermissionsGranted(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || Utils.isPermissionGranted(applicationContext, permission.READ_EXTERNAL_STORAGE)
    }
}
