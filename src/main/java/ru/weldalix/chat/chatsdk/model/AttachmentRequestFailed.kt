/*
 * Sealed base that ExtraFileSize and NoPermissions extend as failure cases.
 */
package ru.weldalix.chat.chatsdk.model

internal sealed class AttachmentRequestFailed
