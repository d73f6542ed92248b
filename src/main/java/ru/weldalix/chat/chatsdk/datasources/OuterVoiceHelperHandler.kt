/*
 * Holds back a voice helper show request until a state other than CLOSED is known.
 * updateVoiceHelperState shows the helper at once when the state is open; otherwise it records a
 * pending request, and setVoiceHelperCanBeShowNow fulfils that request when it later receives an
 * open state.
 */
package ru.weldalix.chat.chatsdk.datasources

import ru.weldalix.chat.chatsdk.model.VoiceHelperState
import ru.weldalix.chat.chatsdk.model.VoiceHelperState.CLOSED

internal class OuterVoiceHelperHandler constructor(
    private val showVoiceHelper: (VoiceHelperState) -> Unit
){
    private var voiceHelperShowState = CLOSED

    fun setVoiceHelperCanBeShowNow(canBeShown: VoiceHelperState) {
        voiceHelperShowState = canBeShown
        if (canBeShown != CLOSED && needToShowVoiceHelper) {
            showVoiceHelper(voiceHelperShowState)
            needToShowVoiceHelper = false
        }
    }

    fun updateVoiceHelperState() =
        if (voiceHelperShowState != CLOSED) {
            showVoiceHelper(voiceHelperShowState)
            needToShowVoiceHelper = false
        } else {
            needToShowVoiceHelper = true
        }


    /**
     * Cleared after each show, so one pending request yields at most one callback.
     */
    private var needToShowVoiceHelper: Boolean = false
}
