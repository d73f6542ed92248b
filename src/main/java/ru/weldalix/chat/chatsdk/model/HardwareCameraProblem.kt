package ru.weldalix.chat.chatsdk.model

/**
 * The device has no usable camera.
 */
internal object HardwareCameraProblem : AttachmentRequestFailed()
