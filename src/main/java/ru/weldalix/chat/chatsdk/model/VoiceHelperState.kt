/*
 * Three voice helper states; this enum defines no transitions between them.
 */
package ru.weldalix.chat.chatsdk.model

internal enum class VoiceHelperState {
    CLOSED,
    OPEN,
    RECORDING
}
