package ru.weldalix.chat.chatsdk.fragment

import android.util.Log
import android.view.MotionEvent
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemManager
import ru.weldalix.chat.chatsdk.audiorecord.VoiceMessagesRecordListener
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecorder
import ru.weldalix.chat.chatsdk.audiorecord.VolumeListenerRecorder
import ru.weldalix.chat.chatsdk.chatapi.service.LevitanStreamingService
import ru.weldalix.chat.chatsdk.controller.ChatController
import ru.weldalix.chat.chatsdk.controller.InputController
import ru.weldalix.chat.chatsdk.controller.PlayRecordsController
import ru.weldalix.chat.chatsdk.controller.VoiceMessageRecordController
import ru.weldalix.chat.chatsdk.datasources.AsrSettingsDataSource
import ru.weldalix.chat.chatsdk.fragment.dialog.StarRateDialog
import ru.weldalix.chat.chatsdk.ui.inputview.InputView
import ru.weldalix.chat.chatsdk.ui.inputview.InputViewWithVoiceHelper
import ru.weldalix.chat.chatsdk.ui.inputview.InputViewWithVoiceMessages
import ru.weldalix.chat.chatsdk.ui.inputview.RecordingView
import ru.weldalix.chat.chatsdk.util.Utils

class ChatConversationFragment : BaseChatFragment(), VoiceMessagesRecordListener {

    private var areMessagesGroupedByDate = false
    internal lateinit var chatConversationViewModel: ChatConversationViewModel
    internal var inputController: InputController? = null
    internal var inputView: InputView? = null
    internal lateinit var messagesList: RecyclerView
    private lateinit var messagesListLayoutManager: LinearLayoutManager
    private lateinit var playListItemManager: PlayListItemManager
    private var recreating = false
    private var starRateDialog: StarRateDialog? = null
    private var voiceMessageRecordController: VoiceMessageRecordController? = null
    private var voiceRecorder: VoiceRecorder? = null
    private var lastListMotionEventAction = -1

    private companion object {
        private val TAG: String? = ChatConversationFragment::class.java.canonicalName

        fun handleRecordAvailableType(
            fragment: ChatConversationFragment,
            owner: LifecycleOwner,
            type: RecordAvailableType
        ) {
            // Input views of any other type get no recording setup.
            when (fragment.inputView) {
                is InputViewWithVoiceMessages -> {
                    val inputView = fragment.inputView as InputViewWithVoiceMessages
                    inputView.setRecordAvailable(type is RecordAvailableType.VoiceMessages, true)
                    fragment.voiceRecorder = fragment.chatConversationViewModel.getVoiceRecorder()
                    if (fragment.voiceRecorder?.isRecording == true) {
                        // A recording is still running: bring back its pinned mode once the view is shown again
                        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                            override fun onResume(owner: LifecycleOwner) {
                                fragment.restorePinnedRecordingMode(inputView)
                            }
                        })
                    } else {
                        // With no recording running, an attached record kept by the view model is
                        // shown again in attached mode.
                        fragment.chatConversationViewModel.attachedRecord?.apply {
                            inputView.setIsInRecordAttachedMode(true)
                            val playerView = inputView.attachedRecordPlayerViewInterface
                            fragment.adjustUiToAttachedRecordMode(this, playerView)
                        }
                    }
                    // Tied to owner, so the observer is removed with that lifecycle.
                    fragment.chatConversationViewModel.getVoiceRecordingErrorEvent()
                        .observe(owner) { handleRecordingError(inputView, fragment, it) }
                }
                is InputViewWithVoiceHelper -> {
                    val chatController = fragment.chatController
                    // Voice helper setup is skipped entirely without a chat controller.
                    if (chatController != null) {
                        val volumeListener = VolumeListenerRecorder(fragment.requireContext())
                        val inputView = fragment.inputView as InputViewWithVoiceHelper
                        inputView.setVolumeListenerForPulseAnimation(volumeListener)
                        val asrSettingsDataSource = AsrSettingsDataSource(chatController.chatApi)
                        val voiceHelperViewModel = inputView.viewModel
                        voiceHelperViewModel?.setVolumeListener(volumeListener)

                        val asrRecorder = LevitanStreamingService(
                            fragment.requireContext()
                                .getString(R.string.nchat_voice_helper_grpc_host),
                            { text ->
                                voiceHelperViewModel?.onRecognizeNewText(text)
                            },
                            { error ->
                                voiceHelperViewModel?.onRecognizeError(error)
                            },
                            { noInputTimeout ->
                                voiceHelperViewModel?.onRecognizeComplete(noInputTimeout)
                            },
                        )

                        fragment.chatConversationViewModel.setupVoiceHelperRecorder(
                            asrRecorder,
                            volumeListener,
                            asrSettingsDataSource
                        ) { inputValueTimeout ->
                            voiceHelperViewModel?.setNoInputTimeout(inputValueTimeout?.toLong())
                        }
                    }
                }
            }
        }

        fun handleRecordingError(
            inputViewWithVoiceMessages: InputViewWithVoiceMessages,
            fragment: ChatConversationFragment,
            void: Void?
        ) {
            inputViewWithVoiceMessages.cancelRecording()
            fragment.showRecordErrorMessage()
        }

        fun handleRecordPlayError(fragment: ChatConversationFragment, error: PlayRecordsController.Error) {
            fragment.showRecordPlayError()
        }
    }

    fun restorePinnedRecordingMode(inputView: InputViewWithVoiceMessages) {
        // Posted so the input view is laid out before pinned mode is restored. isRecording is
        // checked again because recording may have ended between onResume and the posted run.
        inputView.post {
            if (voiceRecorder?.isRecording == true) {
                inputView.restorePinnedRecordingMode(
                    chatConversationViewModel.recordingDurationMillis
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val messagesList = messagesList
        if (areMessagesGroupedByDate) {
            // The fixed date divider only tracks scrolling when messages are grouped by date.
            messagesList.addOnScrollListener(fixedDateDividerScrollListener)
        }
        messagesList.addOnScrollListener(shouldShowScrollToBottomListener)
        messagesList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                chatController?.let { controller ->
                    if (controller.isHasHistory && !controller.isLoading &&
                        messagesListLayoutManager.findFirstVisibleItemPosition() < 2
                    ) {
                        onLoadHistoryButtonClicked()
                    }
                }
            }
        })
        // A tap on the list (down followed by up) hides the keyboard
        messagesList.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(recyclerView: RecyclerView, motionEvent: MotionEvent): Boolean {
                // Only an UP that directly follows a DOWN counts as a tap. A MOVE in between
                // breaks the pair, so scrolling does not hide the keyboard.
                if (lastListMotionEventAction == MotionEvent.ACTION_DOWN && motionEvent.action == MotionEvent.ACTION_UP) {
                    Utils.hideKeyboard(activity)
                }
                // Recorded after the check so the next event is compared with this one.
                lastListMotionEventAction = motionEvent.action
                // Events are never consumed, so list items and scrolling still get them.
                return false
            }
        })
    }

    override fun onPause() {
        super.onPause()
        clearListeners()
        val activity = activity ?: return
        val isChangingConfigurations = activity.isChangingConfigurations
        // On a configuration change, playback and recording are left alone. Otherwise the player
        // and the attached record are stopped, and a recording still in progress is turned into an
        // attached record so it is not lost.
        if (!isChangingConfigurations) {
            playListItemManager.stopPlaying()
            stopPlayingAttachedRecord()
        }
        if (!isChangingConfigurations && voiceRecorder?.isRecording == true
            && inputView is InputViewWithVoiceMessages
        ) {
            attachCurrentMessageRecord()
        }
        if (inputView is RecordingView) {
            (inputView as RecordingView).onRecordStop()
        }
        onOverlapVoiceHelperView()
    }

    private fun stopPlayingAttachedRecord() {
        chatConversationViewModel.attachedRecord?.playManager?.stopPlaying()
    }

    override fun onStop() {
        // Allowing state loss because onStop can run after the instance state has been saved.
        starRateDialog?.dismissAllowingStateLoss()
        super.onStop()
    }

    override fun onResumeWithChatController(chatController: ChatController) {
        onSyncUIOnResume()
        setListeners()
        recreating = false
    }

    private fun attachCurrentMessageRecord() {
        if (inputView !is InputViewWithVoiceMessages) return
        val inputView = inputView as InputViewWithVoiceMessages
        // The view leaves recording mode first, even when the record turns out too short or cannot
        // be attached.
        inputView.cancelRecording()

        // A null duration ends here with nothing attached.
        val duration = getRecordDurationOrCancelIfTooShort() ?: return

        try {
            val resultFileInfo = voiceRecorder?.resultFileInfo ?: return
            val viewModel = chatConversationViewModel
            val record = viewModel.createAttachedRecord(resultFileInfo, duration)

            viewModel.attachedRecord = record
            inputView.setIsInRecordAttachedMode(true)
            val playerView = inputView.attachedRecordPlayerViewInterface
            adjustUiToAttachedRecordMode(record, playerView)
        } catch (e: Exception) {
            Log.w(TAG, e)
            showRecordErrorMessage()
        }
    }

    override fun onDestroyView() {
        playListItemManager.unbindViews()
        // The attached record lives in the view model and outlives this view, so its player is
        // unbound here.
        chatConversationViewModel.attachedRecord?.playManager?.unbindView()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // A running recording is cancelled only when the activity is really going away. On a
        // configuration change the recorder held by the view model keeps going. The null check
        // comes first because requireActivity() throws once detached.
        if (activity != null && requireActivity().isChangingConfigurations != true) {
            voiceRecorder?.cancel()
        }
        super.onDestroy()
    }

    override fun onDetach() {
        voiceMessageRecordController = null
        super.onDetach()
    }

    override fun onChatServiceConnected() {
        inputController = chatController?.inputController
        observeAttachmentViewModel()
    }
}
