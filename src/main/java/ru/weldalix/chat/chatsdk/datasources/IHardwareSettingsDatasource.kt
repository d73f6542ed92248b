/*
 * Reports whether the device has a hardware camera.
 */
package ru.weldalix.chat.chatsdk.datasources

internal interface IHardwareSettingsDatasource {
    fun deviceHasHardwareCamera(): Boolean
}
