package ru.weldalix.chat.chatsdk.audiorecord

/**
 * Start and stop of a voice recording.
 */
interface VoiceRecordListener {
    /**
     * @param recordSession the session whose timer the listener starts, null when there is none
     */
    fun onStartRecording(recordSession: VoiceRecordSession? = null)

    fun onStopRecording()
}
