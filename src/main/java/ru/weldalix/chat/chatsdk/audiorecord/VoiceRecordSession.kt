/*
 * A recording session whose timer a listener starts once it receives the session.
 */
package ru.weldalix.chat.chatsdk.audiorecord

interface VoiceRecordSession {
    fun startRecordingTimer()
}
