package ru.weldalix.chat.chatsdk.fragment

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemManager
import ru.weldalix.chat.chatsdk.audiorecord.VoiceMessagesRecordListener
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.controller.PlayRecordsController
import ru.weldalix.chat.chatsdk.model.errors.PermissionError
import ru.weldalix.chat.chatsdk.util.FragmentPermissionsHandler

/**
 * Chat screen that hosts attachments, location sending and voice message recording and playback.
 */
class ChatConversationFragment : BaseChatFragment(),
    VoiceMessagesRecordListener {

    private lateinit var chatConversationViewModel: ChatConversationViewModel
    private lateinit var attachmentViewModel: AttachmentViewModel
    private lateinit var config: Config
    private lateinit var geoPermissionsHandler: FragmentPermissionsHandler
    private lateinit var readExternalStoragePermissionsHandler: FragmentPermissionsHandler
    private lateinit var photoCameraPermissionsHandler: FragmentPermissionsHandler
    private lateinit var videoCameraPermissionsHandler: FragmentPermissionsHandler
    private lateinit var recordAudioPermissionsHandler: FragmentPermissionsHandler
    private lateinit var playListItemManager: PlayListItemManager
    private var playRecordsController: PlayRecordsController? = null

    /**
     * Builds every permission handler. Each one pairs a permission list with a granted action and
     * a denied action.
     */
    private fun preparePermissionsHandlers() {
        geoPermissionsHandler =
            FragmentPermissionsHandler(
                this,
                arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
                {
                    sendLocation()
                },
                {
                    // On denial, focus goes back to the input field before the error is shown.
                    setFocusOnInputView()
                    showErrorMessage(
                        PermissionError(getString(R.string.nchat_permission_for_location_denied))
                    )
                })

        recordAudioPermissionsHandler =
            FragmentPermissionsHandler(
                this,
                arrayOf(RECORD_AUDIO),
                {
                    chatConversationViewModel.onRecordAudioPermissionResult(true)
                },
                {
                    // The view model is told the outcome in both cases, so it can leave the
                    // recording state when permission is refused.
                    chatConversationViewModel.onRecordAudioPermissionResult(false)
                    showErrorMessage(
                        PermissionError(getString(R.string.nchat_permission_for_record_audio_denied))
                    )
                })
        photoCameraPermissionsHandler =
            FragmentPermissionsHandler(
                this,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    arrayOf(CAMERA)
                } else {
                    arrayOf(CAMERA, WRITE_EXTERNAL_STORAGE)
                },
                {
                    attachmentViewModel.requestForAttachmentPhoto()
                },
                {
                    setFocusOnInputView()
                    showErrorMessage(
                        PermissionError(getString(R.string.nchat_permission_for_photo_denied))
                    )
                })

        videoCameraPermissionsHandler =
            FragmentPermissionsHandler(
                this,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    arrayOf(CAMERA)
                } else {
                    arrayOf(CAMERA, WRITE_EXTERNAL_STORAGE)
                },
                {
                    attachmentViewModel.requestForAttachmentVideo()
                },
                {
                    setFocusOnInputView()
                    showErrorMessage(
                        PermissionError(getString(R.string.nchat_permission_for_video_denied))
                    )
                })

        readExternalStoragePermissionsHandler =
            FragmentPermissionsHandler(
                this,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    null
                } else {
                    arrayOf(READ_EXTERNAL_STORAGE)
                },
                {
                    attachmentViewModel.requestForAttachmentFile()
                },
                {
                    setFocusOnInputView()
                    showErrorMessage(
                        PermissionError(
                            getString(
                                R.string.nchat_permission_for_read_files_denied
                            )
                        )
                    )
                })
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.nchat_fragment_chat_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        config =
            requireArguments().run {
                // The class-typed getParcelable exists only from API 33. Older releases fall back
                // to the untyped, deprecated overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelable(
                    "CONFIG_EXTRA",
                    Config::class.java
                )
                else {
                    @Suppress("DEPRECATION")
                    getParcelable<Config>("CONFIG_EXTRA")
                }
            }!!

        initViews(view)

        setupViewModelObservers()

        // chatConversationViewModel is private lateinit and must have been assigned by the two
        // calls above. Otherwise this read throws.
        playListItemManager = chatConversationViewModel.playListItemManager

        // The play list is wiped only on a fresh start. After a recreation with saved state, the
        // existing items are kept.
        if (savedInstanceState == null) {
            playListItemManager.clear()
        }

        setupRecordAvailableTypeObserver(savedInstanceState)

        // Reuse the controller already attached to the play list, or attach a new one
        if (playRecordsController == null) {
            // The cast assumes any existing listener is a PlayRecordsController or null. Any other
            // listener type throws ClassCastException.
            playRecordsController = playListItemManager.playListener as PlayRecordsController?
            if (playRecordsController == null) {
                playRecordsController = PlayRecordsController()
                playListItemManager.playListener = playRecordsController!!
            }
        }
    }

    private fun setupRecordAvailableTypeObserver(savedInstanceState: Bundle?) {
        viewLifecycleOwnerLiveData.observe(viewLifecycleOwner) { fragmentViewLifecycleOwner ->
            if (fragmentViewLifecycleOwner != null && chatController != null) {
                chatConversationViewModel.observeRecordAvailabilityType()
                    .observe(fragmentViewLifecycleOwner) {
                        fileWriterView.setWritingAvailabilityType(it)

                        // The error observer is attached only while audio is playing and removed
                        // in every other state.
                        if (it == RecordAvailableType.PLAYING_AUDIO) {
                            if (playRecordsController != null) {
                                playListItemManager.playListener = playRecordsController!!
                                playRecordsController!!.error
                                    ?.observe(fragmentViewLifecycleOwner) { error ->
                                        messageInputView.decideToShowBlockingError(error)
                                    }

                            } else {
                                playListItemManager.playListener = null
                            }
                        } else {
                            if (playRecordsController != null) {
                                playRecordsController!!.error?.removeObservers(
                                    fragmentViewLifecycleOwner
                                )
                            }
                        }

                    }
                playRecordsController?.error?.observe(fragmentViewLifecycleOwner) { error ->
                    messageInputView.decideToShowBlockingError(error)
                }
            }
        }


        // Background clearing and the microphone prompt run only on first creation, so recreating
        // the view does not repeat them.
        if (savedInstanceState == null) {
            chatConversationViewModel.voiceRecordsStorage.startBackgroundClear(
                requireActivity().applicationContext
            )

            if (chatConversationViewModel.checkRecordAvailable()) {
                // recordAudioPermissionsHandler is lateinit, so preparePermissionsHandlers() must
                // have run before this point.
                recordAudioPermissionsHandler.requirePermissions()
            }
        }
    }
}
