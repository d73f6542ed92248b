package ru.weldalix.chat.chatsdk.fragment

import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemManager
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView
import ru.weldalix.chat.chatsdk.audiorecord.VoiceMessagesRecordListener
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecordSession
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecorder
import ru.weldalix.chat.chatsdk.controller.InputController
import ru.weldalix.chat.chatsdk.controller.VoiceMessageRecordController
import ru.weldalix.chat.chatsdk.model.DialogInfo
import ru.weldalix.chat.chatsdk.ui.FileInfo
import ru.weldalix.chat.chatsdk.ui.inputview.InputView
import ru.weldalix.chat.chatsdk.ui.inputview.InputViewWithVoiceMessages
import ru.weldalix.chat.chatsdk.ui.inputview.RecordingView
import ru.weldalix.chat.chatsdk.util.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Фрагмент для отображения списка сообщений чата выбранного диалога.
 */
class ChatConversationFragment : BaseChatFragment(), VoiceMessagesRecordListener {

    companion object {

        private val TAG = ChatConversationFragment::class.java.canonicalName!!
    }

    private var voiceRecorder: VoiceRecorder? = null

    private lateinit var playListItemManager: PlayListItemManager

    private var voiceMessageRecordController: VoiceMessageRecordController? = null

    lateinit var chatConversationViewModel: ChatConversationViewModel

    var inputController: InputController? = null

    var inputView: InputView? = null

    override fun onStartRecording(recordSession: VoiceRecordSession?) {
        // Playback is stopped first so a playing message does not overlap the new recording.
        playListItemManager.stopPlaying()
        if (voiceRecorder == null) {
            // The recorder is created once and reused. When there is no chat controller or current
            // dialog, the supplier falls back to DialogInfo(0L, 0L).
            voiceRecorder = chatConversationViewModel.requireVoiceRecorder(
                { chatController?.getCurrentDialogInfo() ?: DialogInfo(0L, 0L) }
            )
        }

        // Start failures arrive either through the error callback or as a thrown exception. Both
        // paths put the input view into the same error state and show the same message.
        try {
            voiceRecorder?.start({
                chatConversationViewModel.onStartRecording()
                recordSession?.startRecordingTimer()
                // The controller is created on the first successful start, and only while the
                // fragment is attached, because requireActivity() throws otherwise.
                if (voiceMessageRecordController == null && activity != null) {
                    voiceMessageRecordController = VoiceMessageRecordController(requireActivity())
                }
                voiceMessageRecordController?.onRecordStarted()
            }, {
                (inputView as RecordingView).onRecordError(it)
                showRecordErrorMessage()
            })
        } catch (e: Exception) {
            (inputView as RecordingView).onRecordError(e)
            showRecordErrorMessage()
        }
    }

    override fun onShowRecordCancelMessage() {
        showRecordCancelMessage()
    }

    override fun onEndRecording(): Boolean {
        val recordDuration = getRecordDurationOrCancelIfTooShort() ?: return false
        return try {
            val recordedAudioFile = voiceRecorder?.getResultFileInfo()
            recordedAudioFile?.let {
                // Returns false from onEndRecording when there is no input controller, so nothing
                // is submitted.
                val controller = inputController ?: return false
                inputView?.hideReplyView()
                controller.submitVoiceRecord(
                    getAudioFileInfo(it),
                    recordDuration
                )
                true
            } ?: false
        } catch (e: Exception) {
            Log.w(TAG, e)
            showRecordErrorMessage()
            false
        }
    }

    /**
     * Returns null when nothing is being recorded. The duration is in milliseconds. A recording
     * shorter than minRecordTimeMillis is cancelled, the cancel message is shown, and null is
     * returned.
     */
    private fun getRecordDurationOrCancelIfTooShort(): Int? {
        if (voiceRecorder?.isRecording != true) {
            return null
        }
        val recordDuration = chatConversationViewModel.onStopRecording()
        if (recordDuration < chatConversationViewModel.minRecordTimeMillis) {
            voiceRecorder?.cancel()
            showRecordCancelMessage()
            return null
        }
        return recordDuration
    }

    /**
     * Returns the AttachedRecord from the view model. Returns null when nothing is recorded, the
     * recording is too short, there is no file, or an exception occurs; exceptions here are not
     * logged.
     */
    override fun onEndPinnedRecording(): Any? {
        val recordDuration = getRecordDurationOrCancelIfTooShort() ?: return null
        return try {
            voiceRecorder?.getResultFileInfo()?.let {
                return chatConversationViewModel.createAttachedRecord(it, recordDuration)
            }
            null
        } catch (e: Exception) {
            showRecordErrorMessage()
            null
        }
    }

    override fun onStopRecording() {
        voiceRecorder?.cancel()
    }


    override fun onAttachRecord(record: Any, playerView: PlayerView) {
        // Records of any other type are ignored.
        if (record !is AttachedRecord) return

        chatConversationViewModel.attachedRecord = record
        // The record is always kept in the view model, but the player is bound only while the
        // fragment has a view.
        view?.let {
            adjustUiToAttachedRecordMode(record, playerView)
        }
    }

    private fun adjustUiToAttachedRecordMode(attachedRecord: AttachedRecord, playerView: PlayerView) {
        attachedRecord.playManager.also {
            it.bindView(playerView)
        }
    }

    override fun onSendAttachedRecord() {
        val inputView = inputView
        if (inputView is InputViewWithVoiceMessages) {
            inputView.setIsInRecordAttachedMode(false)
        }

        chatConversationViewModel.attachedRecord?.let {
            it.playManager.stopPlaying()
            it.playManager.unbindView()

            // Without an input controller the attached record is deleted rather than sent. After a
            // submit it is only cleared, not deleted.
            val controller = inputController
            if (controller != null) {
                inputView?.hideReplyView()
                controller.submitVoiceRecord(getAudioFileInfo(it.file), it.durationMillis)
                chatConversationViewModel.attachedRecord = null
            } else {
                chatConversationViewModel.deleteAttachedRecord()
            }
        }
    }

    /**
     * The name is the current time, formatted with the theme's mask, plus the extension for the
     * MIME type. For example, mask "HHmmss" at 14:05:09 with "audio/mpeg" gives "140509.mp3".
     */
    private fun getAudioFileInfo(recordedAudioFile: FileInfo): FileInfo {
        val maskFileName = Utils.getStringFromTheme(requireActivity(), R.attr.ncchat_chat_mask_file_name).toString()
        val currentDate = SimpleDateFormat(maskFileName, Locale.getDefault()).format(Date())
        return FileInfo(
            recordedAudioFile.uri,
            currentDate + "." + MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(recordedAudioFile.mimeType),
            recordedAudioFile.size,
            recordedAudioFile.mimeType
        )
    }

    override fun onDeleteAttachedRecord() {
        val inputView = inputView
        if (inputView is InputViewWithVoiceMessages) {
            inputView.setIsInRecordAttachedMode(false)
        }

        chatConversationViewModel.attachedRecord?.let {
            it.playManager.also {
                it.unbindView()
                it.stopPlaying()
            }
            chatConversationViewModel.deleteAttachedRecord()
        }
    }

    private fun showRecordPlayError() {
        showToast(getRecordPlayErrorMessage())
    }

    private fun showRecordCancelMessage() {
        showToast(getRecordCancelMessage())
    }

    private fun showRecordErrorMessage() {
        showToast(getRecordErrorMessage())
    }

    private fun getRecordPlayErrorMessage(): CharSequence {
        // Throws when the theme does not define this string.
        return Utils.getStringFromTheme(requireActivity(), R.attr.nchat_item_record_play_error_message)
            ?: throw RuntimeException("Required string nchat_item_record_play_error_message is null!")
    }

    private fun getRecordCancelMessage(): CharSequence {
        return Utils.getStringFromTheme(requireActivity(), R.attr.nchat_record_cancel)
            ?: throw RuntimeException("Required string nchat_record_cancel is null!")
    }

    private fun getRecordErrorMessage(): CharSequence {
        return Utils.getStringFromTheme(requireActivity(), R.attr.nchat_record_error_message)
            ?: throw RuntimeException("Required string nchat_record_error_message is null!")
    }

    private fun showToast(message: CharSequence) {
        Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show()
    }
}
