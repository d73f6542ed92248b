package ru.weldalix.chat.chatsdk.audiorecord

import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView

/**
 * Recording of a voice message by the input view, including the pinned mode where the record is
 * attached for listening before it is sent.
 */
interface VoiceMessagesRecordListener : VoiceRecordListener {
    fun onShowRecordCancelMessage()

    /**
     * @return false when the record was cancelled, e.g. as too short
     */
    fun onEndRecording(): Boolean

    /**
     * @return the record to attach, or null when it was cancelled
     */
    fun onEndPinnedRecording(): Any?

    fun onAttachRecord(record: Any, playerView: PlayerView)

    fun onSendAttachedRecord()

    fun onDeleteAttachedRecord()
}
