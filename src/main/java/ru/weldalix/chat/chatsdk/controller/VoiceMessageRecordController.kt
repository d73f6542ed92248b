package ru.weldalix.chat.chatsdk.controller

import android.app.Activity
import android.view.HapticFeedbackConstants

/**
 * Gives the user haptic feedback when a voice message recording starts.
 */
class VoiceMessageRecordController(private val activity: Activity) {

    fun onRecordStarted() {
        activity.window.decorView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }
}
