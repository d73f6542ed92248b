/*
 * Reports whether the device has a usable camera. The system must declare some camera feature, and
 * the CameraManager must list at least one camera id. Any exception along the way, including a
 * failed cast of the camera service, yields false.
 */
package ru.weldalix.chat.chatsdk.datasources

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager

internal class HardwareSettingsDatasource(
    private val applicationContext: Context
) : IHardwareSettingsDatasource {
    override fun deviceHasHardwareCamera(): Boolean = try {
        val packageManager = applicationContext.packageManager
        val cameraManager = applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) &&
                    cameraManager.cameraIdList.isNotEmpty()
        } catch (e: CameraAccessException) {
            false
        }
    } catch (e: Exception) {
        false
    }
}
