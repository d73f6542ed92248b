package ru.weldalix.chat.chatsdk.fragment

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ru.weldalix.chat.chatsdk.ui.inputview.InputViewWithVoiceMessages

/**
 * Колбэк для восстановления режима закреплённой записи голосового сообщения.
 *
 * Срабатывает один раз: при первом событии [Lifecycle.Event.ON_RESUME] обсервер удаляется.
 */
class RecordingModeRestoreObserver(
    private val fragment: ChatConversationFragment,
    private val inputViewWithVoiceMessages: InputViewWithVoiceMessages
) : LifecycleEventObserver {

    /**
     * Восстанавливает режим с фиксированной записью при событии [Lifecycle.Event.ON_RESUME].
     *
     * @param source лайфсайкл владелец
     * @param event событие, для которого был вызван колбэк
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Other lifecycle events are ignored and the observer stays registered until the first
        // resume.
        if (event == Lifecycle.Event.ON_RESUME) {
            // Removing before restoring keeps this one-shot. Later resumes will not restore the
            // pinned mode again.
            source.lifecycle.removeObserver(this)

            fragment.restorePinnedRecordingMode(inputViewWithVoiceMessages)
        }
    }
}
