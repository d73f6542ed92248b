/*
 * Reports whether the camera and the read-storage permissions are granted.
 */
package ru.weldalix.chat.chatsdk.datasources.permissions

internal interface IPermissionsDatasource {
    fun cameraPermissionsGranted(): Boolean

    fun readStoragePermissionsGranted(): Boolean
}
