/*
 * Shows one chat conversation: a message list fed by the chat controller, an input view whose kind
 * (plain, voice messages or voice helper) comes from the theme, an attachment menu, and the
 * rating, questionnaire and save-history dialogs. onCreate builds the view models and permission
 * handlers, and onViewCreated builds the views, view model collectors and the play-record
 * controller. onResumeWithChatController syncs the UI and calls setListeners, which connects
 * controller flows to syncUI, onNewEvents and the adapter. onPause calls clearListeners to remove
 * most of that wiring, so each resume wires it again. The input view drives recording through the
 * VoiceMessagesRecordListener callbacks. A finished recording is either sent at once or kept in
 * the view model as an attached record until it is sent or deleted.
 */
package ru.weldalix.chat.chatsdk.fragment

import android.Manifest
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.AdapterDataObserver
import com.squareup.picasso.Picasso
import kotlin.Pair
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.activity.ImageViewerActivity
import ru.weldalix.chat.chatsdk.audioplayer.MediaSourceFactory
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemManager
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView
import ru.weldalix.chat.chatsdk.audiorecord.VoiceMessagesRecordListener
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecordSession
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecorder
import ru.weldalix.chat.chatsdk.audiorecord.VolumeListenerRecorder
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.config.RetrofitConfig
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ExtraInfo
import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection
import ru.weldalix.chat.chatsdk.chatapi.service.LevitanStreamingService
import ru.weldalix.chat.chatsdk.controller.AttachController
import ru.weldalix.chat.chatsdk.controller.ChatController
import ru.weldalix.chat.chatsdk.controller.InputController
import ru.weldalix.chat.chatsdk.controller.NewEventsData
import ru.weldalix.chat.chatsdk.controller.PlayRecordsController
import ru.weldalix.chat.chatsdk.controller.UIChangeType
import ru.weldalix.chat.chatsdk.controller.VoiceMessageRecordController
import ru.weldalix.chat.chatsdk.controller.WebSocketController.WebSocketState
import ru.weldalix.chat.chatsdk.controller.file.FileController
import ru.weldalix.chat.chatsdk.datasources.AsrSettingsDataSource
import ru.weldalix.chat.chatsdk.datasources.ConversationItemsIterator
import ru.weldalix.chat.chatsdk.datasources.DateDividerFormatDataSource
import ru.weldalix.chat.chatsdk.datasources.FileInfoDatasource
import ru.weldalix.chat.chatsdk.datasources.HardwareSettingsDatasource
import ru.weldalix.chat.chatsdk.datasources.MessageButtonClickRepository
import ru.weldalix.chat.chatsdk.datasources.attachments.AttachmentResult
import ru.weldalix.chat.chatsdk.datasources.attachments.FilesAttachmentDatasource
import ru.weldalix.chat.chatsdk.datasources.attachments.FilesDatasource
import ru.weldalix.chat.chatsdk.datasources.attachments.PhotoAttachmentDatasource
import ru.weldalix.chat.chatsdk.datasources.attachments.VideoAttachmentDatasource
import ru.weldalix.chat.chatsdk.datasources.messages.cache.MessagesCacheDataSource
import ru.weldalix.chat.chatsdk.datasources.permissions.PermissionsDatasource
import ru.weldalix.chat.chatsdk.di.AttachmentViewModelFactory
import ru.weldalix.chat.chatsdk.fragment.chathelpers.ChatItemAnimator
import ru.weldalix.chat.chatsdk.fragment.chathelpers.FileUploadListener
import ru.weldalix.chat.chatsdk.fragment.chathelpers.OnRealScrollListener
import ru.weldalix.chat.chatsdk.fragment.chathelpers.ShouldShowScrollToBottom
import ru.weldalix.chat.chatsdk.fragment.dialog.LocationDialog
import ru.weldalix.chat.chatsdk.fragment.dialog.StarRateDialog
import ru.weldalix.chat.chatsdk.interactors.FixedDateDividerInteractor
import ru.weldalix.chat.chatsdk.interactors.MessageButtonClickInteractor
import ru.weldalix.chat.chatsdk.model.AttachmentFileConfig
import ru.weldalix.chat.chatsdk.model.AttachmentType
import ru.weldalix.chat.chatsdk.model.DialogInfo
import ru.weldalix.chat.chatsdk.model.ExtraFileSize
import ru.weldalix.chat.chatsdk.model.HardwareCameraProblem
import ru.weldalix.chat.chatsdk.model.NoPermissions
import ru.weldalix.chat.chatsdk.model.OpenFileError
import ru.weldalix.chat.chatsdk.model.UnknownError
import ru.weldalix.chat.chatsdk.model.VoiceHelperState
import ru.weldalix.chat.chatsdk.model.errors.ChatError
import ru.weldalix.chat.chatsdk.model.errors.ConnectionError
import ru.weldalix.chat.chatsdk.model.errors.PermissionError
import ru.weldalix.chat.chatsdk.model.errors.RecognitionError
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.model.event.FakeEvent
import ru.weldalix.chat.chatsdk.ui.ChatMenu
import ru.weldalix.chat.chatsdk.ui.ConnectionStateView
import ru.weldalix.chat.chatsdk.ui.ConnectionStateView.ConnectionState.CONNECTED
import ru.weldalix.chat.chatsdk.ui.ConnectionStateView.ConnectionState.CONNECTING
import ru.weldalix.chat.chatsdk.ui.ConnectionStateView.ConnectionState.DISCONNECTED
import ru.weldalix.chat.chatsdk.ui.FileInfo
import ru.weldalix.chat.chatsdk.ui.FileUploadView
import ru.weldalix.chat.chatsdk.ui.common.ShowcaseBlockedType
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationAdapter
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationLayoutManager
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationListItemWrapper
import ru.weldalix.chat.chatsdk.ui.conversation.binder.HtmlHelper
import ru.weldalix.chat.chatsdk.ui.inputview.InputView
import ru.weldalix.chat.chatsdk.ui.inputview.InputViewWithVoiceHelper
import ru.weldalix.chat.chatsdk.ui.inputview.InputViewWithVoiceMessages
import ru.weldalix.chat.chatsdk.ui.inputview.RecordingView
import ru.weldalix.chat.chatsdk.ui.presentation.audioplayer.list.PlayListItemRecordLoaderFactory
import ru.weldalix.chat.chatsdk.ui.suggestion.SuggestionsAdapter
import ru.weldalix.chat.chatsdk.ui.view.FixedDateDivider
import ru.weldalix.chat.chatsdk.ui.view.ScrollToBottomButton
import ru.weldalix.chat.chatsdk.util.FragmentPermissionsHandler
import ru.weldalix.chat.chatsdk.util.ResponseFailedListenerFunction
import ru.weldalix.chat.chatsdk.util.Utils
import ru.weldalix.chat.chatsdk.util.ext.trySetMovementMethod
import ru.weldalix.chat.chatsdk.viewmodels.VoiceHelperViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Фрагмент для отображения списка сообщений чата выбранного диалога.
 *
 * Conversation screen fragment. Wires up the view models, the message and attachment
 * data sources, and the scroll-to-bottom handling for the chat messages list.
 * Chat screen that hosts attachments, location sending and voice message recording and playback.
 */
class ChatConversationFragment : BaseChatFragment(), VoiceMessagesRecordListener {

    /**
     * Holds the dialog tags used with parentFragmentManager, the saved-state key for the file size
     * limit and the star dialog bounds. It also holds helpers that receive the fragment as an
     * argument instead of using it as a receiver.
     */
    companion object {
        private val TAG = ChatConversationFragment::class.java.canonicalName
        /**
         * Bundle key under which onSaveInstanceState writes the controller's file size limit;
         * getMaxFileSize reads it back only when the controller gives no usable value.
         */
        private const val ATTACHMENT_MAX_FILE_SIZE = "attachment_max_file_size"
        const val MESSAGE_CONTEXT_MENU_DIALOG = "MESSAGE_CONTEXT_MENU_DIALOG"
        /**
         * Tag that onCreate looks up to recover a star dialog the fragment manager kept across
         * recreation; showRateDialog shows the dialog under the same tag.
         */
        const val STAR_DIALOG = "STAR_DIALOG"
        const val SAVE_HISTORY_DIALOG = "SAVE_HISTORY_DIALOG"
        const val QUESTIONNAIRE_DIALOG = "QUESTIONNAIRE_DIALOG"
        const val FRAGMENT_TAG = "chat_conversation_fragment"
        /**
         * Star count and starting rating passed to StarRateDialog.get; the rating shown later
         * comes from lastStarsRating, not from DEFAULT_RATING.
         */
        private const val MAX_STARS = 5
        private const val DEFAULT_RATING = 0

        /**
         * Stores the config under CONFIG_EXTRA, the key onViewCreated reads with requireArguments
         * and a non-null assertion, so a fragment created without this factory fails when its view
         * is created.
         */
        fun newInstance(config: Config): ChatConversationFragment {
            val fragment = ChatConversationFragment()
            val arguments = Bundle().apply { putParcelable("CONFIG_EXTRA", config) }
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Sets up recording for the input view kind chosen in inflateInputView. The voice-message
         * view gets the shared recorder, a restored recording or attached record, and an error
         * observer. The voice helper view gets a streaming recognizer wired to its view model. A
         * plain InputView matches neither branch and gets nothing.
         */
        private fun handleRecordAvailableType(
            fragment: ChatConversationFragment,
            owner: LifecycleOwner,
            type: RecordAvailableType
        ) {
            when (fragment.inputView) {
                is InputViewWithVoiceMessages -> {
                    val inputView = fragment.inputView as InputViewWithVoiceMessages
                    // The record control is enabled only when the availability type is
                    // VoiceMessages; any other type reaching this branch switches it off.
                    inputView.setRecordAvailable(type is RecordAvailableType.VoiceMessages, true)
                    // The recorder comes from the view model, so after a configuration change the
                    // new view finds a recording that the previous view started.
                    fragment.voiceRecorder = fragment.chatConversationViewModel.voiceRecorder
                    if (fragment.voiceRecorder?.isRecording == true) {
                        // A recording is still running: bring back its pinned mode once the view is shown again
                        owner.lifecycle.addObserver(RecordingModeRestoreObserver(fragment, inputView))
                    } else {
                        // With no recording running, a record attached before recreation is put
                        // back: the view returns to attached mode and the record's play manager is
                        // bound to the new player view.
                        fragment.chatConversationViewModel.attachedRecord?.apply {
                            inputView.setIsInRecordAttachedMode(true)
                            val playerView = inputView.attachedRecordPlayerViewInterface
                            fragment.adjustUiToAttachedRecordMode(this, playerView)
                        }
                    }
                    // Observed with the view's owner, so the observer goes away with the view;
                    // each error cancels the view's recording before the toast.
                    fragment.chatConversationViewModel.voiceRecordingErrorEvent
                        .observe(owner) { handleRecordingError(inputView, fragment, it) }
                }
                is InputViewWithVoiceHelper -> {
                    val chatController = fragment.chatController
                    // The voice helper needs the controller's chatApi for its ASR settings, so
                    // without a controller none of the helper wiring below is done.
                    if (chatController != null) {
                        // One volume listener feeds the pulse animation on the view, the helper
                        // view model and the recorder setup below, so all three see the same
                        // levels.
                        val volumeListener = VolumeListenerRecorder(fragment.requireContext())
                        val inputView = fragment.inputView as InputViewWithVoiceHelper
                        inputView.setVolumeListenerForPulseAnimation(volumeListener)
                        val asrSettingsDataSource = AsrSettingsDataSource(chatController.chatApi)
                        val voiceHelperViewModel = inputView.viewModel
                        voiceHelperViewModel?.volumeListener = volumeListener

                        // The recognizer's three callbacks forward new text, errors and completion
                        // (with its noInputTimeout value) to the helper view model; when the view
                        // has no view model they go nowhere.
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

                        // The last lambda receives the timeout from the ASR settings; a null value
                        // clears noInputTimeout on the helper view model, and any other value is
                        // stored as a Long.
                        fragment.chatConversationViewModel.setupVoiceHelperRecorder(
                            asrRecorder,
                            volumeListener,
                            asrSettingsDataSource
                        ) { inputValueTimeout ->
                            voiceHelperViewModel?.noInputTimeout = inputValueTimeout?.toLong()
                        }
                    }
                }
            }
        }

        /**
         * Cancels the view's recording first, so the view leaves recording mode whatever the error
         * was, then shows the theme's record error text.
         */
        private fun handleRecordingError(
            inputViewWithVoiceMessages: InputViewWithVoiceMessages,
            fragment: ChatConversationFragment,
            void: Void?
        ) {
            inputViewWithVoiceMessages.cancelRecording()
            fragment.showRecordErrorMessage()
        }

        /**
         * Every play error, whatever its kind, ends in the same toast.
         */
        private fun handleRecordPlayError(fragment: ChatConversationFragment, error: PlayRecordsController.Error) {
            fragment.showRecordPlayError()
        }
    }

    internal lateinit var messagesList: RecyclerView

    private lateinit var scrollToBottom: ScrollToBottomButton

    /**
     * Layout manager of messagesList, kept with its type so that history paging, autoscroll and
     * the last-visible checks can ask it for positions directly.
     */
    private lateinit var messagesListLayoutManager: LinearLayoutManager

    private lateinit var suggestionsList: RecyclerView

    private lateinit var suggestionsAdapter: SuggestionsAdapter

    /**
     * Taken from the controller in onChatServiceConnected and null before that; every use goes
     * through a null check.
     */
    internal var inputController: InputController? = null

    /**
     * Built by inflateInputView; its runtime subclass decides which recording callbacks and voice
     * helper paths run.
     */
    internal var inputView: InputView? = null
    /**
     * Built in onCreate by provideAttachmentViewModel; its attachment results reach the fragment
     * through observeAttachmentViewModel.
     */
    private lateinit var attachmentViewModel: AttachmentViewModel
    internal lateinit var chatConversationViewModel: ChatConversationViewModel
    /**
     * All the permission handlers are built in onCreate by preparePermissionsHandlers; each pairs
     * a permission list with one action run on grant and another run on denial.
     */
    private lateinit var videoCameraPermissionsHandler: FragmentPermissionsHandler

    private lateinit var photoCameraPermissionsHandler: FragmentPermissionsHandler
    private lateinit var readExternalStoragePermissionsHandler: FragmentPermissionsHandler

    private lateinit var recordAudioPermissionsHandler: FragmentPermissionsHandler

    private lateinit var geoPermissionsHandler: FragmentPermissionsHandler

    /**
     * Shows the attached file; handleFileUploadView toggles it, and its remove button clears the
     * selection through the input controller.
     */
    private lateinit var fileUploadView: FileUploadView

    private lateinit var config: Config

    /**
     * Kept so observeAttachmentViewModel can cancel the previous collection before starting
     * another; without the cancel, each service connection would add a collector and one
     * attachment result would be handled once per collector.
     */
    private var attachmentObserveJob: Job? = null
    /**
     * Attachment menu; whether it should be open is held in inputController.showChatMenu, and
     * onInputFormChanged shows it from that flag.
     */
    private lateinit var chatMenu: ChatMenu

    /**
     * Shown in place of chatDialogLayout while the showcase is blocked; see syncBlockedShowcase.
     */
    private lateinit var showcaseBlockedErrorView: ViewGroup

    private lateinit var showcaseBlockedErrorText: TextView

    private lateinit var chatDialogLayout: ConstraintLayout

    /**
     * Either recovered by tag in onCreate or built in showRateDialog, then reused; onStop
     * dismisses it without clearing the field.
     */
    private var starRateDialog: StarRateDialog? = null

    private lateinit var connectionStateView: ConnectionStateView

    /**
     * Read from the theme in onCreate. fixedDateDivider is only initialized when this is true, so
     * each use of the divider and of its scroll listener is guarded by this flag.
     */
    private var areMessagesGroupedByDate: Boolean = false

    private lateinit var fixedDateDivider: FixedDateDivider

    private lateinit var inlineWelcomeTextView: TextView
    private lateinit var inlineWelcomeView: View

    private var saveHistoryDialog: SaveChatHistoryDialog? = null

    private var questionnaireDialog: QuestionnaireDialog? = null

    /**
     * Built by the first inflateInputView that creates a voice helper view and reused by later
     * views of the same fragment instance.
     */
    private var voiceHelperViewModel: VoiceHelperViewModel? = null

    /**
     * Comes from the view model in handleRecordAvailableType, or is created on the first
     * onStartRecording.
     */
    private var voiceRecorder: VoiceRecorder? = null
    private var voiceMessageRecordController: VoiceMessageRecordController? = null
    private var playRecordsController: PlayRecordsController? = null
    /**
     * The view model's play list manager; it outlives the view, so onDestroyView unbinds its views
     * and a fresh start clears it.
     */
    private lateinit var playListItemManager: PlayListItemManager

    /**
     * True from onCreate until the first onResumeWithChatController; while it is set,
     * onSyncUIOnResume runs a full syncUI even when the auth data did not change.
     */
    private var recreating = false

    private lateinit var inputLayoutsCardView: CardView

    private lateinit var inputHolder: FrameLayout

    private lateinit var routeToOperatorButton: Button

    /**
     * Shows or hides the scroll-to-bottom button as the list scrolls; scrollToBottom can force it
     * hidden and freeze it until a smooth scroll ends.
     */
    private val shouldShowScrollToBottomListener = object : ShouldShowScrollToBottom() {
        override fun shouldShow(show: Boolean) {
            if (show) {
                scrollToBottom.show()
            } else {
                scrollToBottom.hide()
            }
        }
    }

    /**
     * Last star count the user picked; it is set on every selection and put back into the dialog
     * each time showRateDialog shows it.
     */
    private var lastStarsRating = 0

    /**
     * Previous touch action seen by the list's touch listener; starting at -1 means the first
     * event cannot complete a down-then-up pair.
     */
    private var lastListMotionEventAction = -1

    /**
     * Lazy, so it is built only when date grouping is on and onResume first adds it;
     * scrollToBottom freezes this same instance.
     */
    private val fixedDateDividerScrollListener by lazy {
        OnRealScrollListener(DateDividerScrollCallback(this))
    }

    // Autoscroll when items are inserted right before the trailing items that follow the last chat event
    private val bottomScroller = object : RecyclerView.AdapterDataObserver() {
        // Autoscrolls only when the inserted range ends exactly where the trailing non-event rows
        // start, so history inserted higher up leaves the scroll position alone.
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)

            (messagesList.adapter as ConversationAdapter?)?.let { adapter ->
                val currentList = adapter.currentList
                // Counts the rows after the last ChatEvent row. Example: 10 rows whose last 2 are
                // not events give 2. Inserting 1 row at position 7 ends at 8, which equals 10
                // minus 2, so the list scrolls. Inserting 1 row at position 3 ends at 4, so it
                // does not.
                var trailingItemsCount = 0
                for (index in currentList.size - 1 downTo 0) {
                    if (currentList[index].type == ConversationListItemWrapper.Type.ChatEvent) {
                        break
                    }
                    trailingItemsCount++
                }

                if (adapter.itemCount - trailingItemsCount == positionStart + itemCount) {
                    // Passing true keeps the date divider listener running during this automatic
                    // scroll.
                    scrollToBottom(needToShowFixedDateDivider = true)
                }
            }
        }
    }

    /**
     * Builds the state that must exist before the view, in this order: the conversation view
     * model, the permission handlers and the attachment view model.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chatConversationViewModel =
            ViewModelProvider(
                this,
                ViewModelProvider.AndroidViewModelFactory(requireContext().applicationContext as Application)
            ).get(ChatConversationViewModel::class.java).apply {
                readConfig(requireActivity())
                // The repository gets a lambda, so chatApi is read from the current controller on
                // each click instead of being captured now, when the controller may still be null.
                messageButtonClickInteractor =
                    MessageButtonClickInteractor(
                        requireActivity(),
                        MessageButtonClickRepository { chatController?.chatApi }
                    )
                // The date divider interactor is set only when the theme enables grouping; the
                // view model's divider flows are collected only in that case too.
                if (Utils.getBooleanFromTheme(context, R.attr.nchat_are_messages_grouped_by_date)) {
                    areMessagesGroupedByDate = true
                    setFixedDateDividerInteractor(
                        FixedDateDividerInteractor(
                            DateDividerFormatDataSource(requireActivity().applicationContext),
                            ConversationItemsIterator()
                        )
                    )
                }
            }
        // A star dialog kept by the fragment manager across recreation is picked up here, so
        // showRateDialog reuses it instead of showing a second one under STAR_DIALOG.
        starRateDialog = parentFragmentManager.findFragmentByTag(STAR_DIALOG) as StarRateDialog?
        recreating = true
        // The handlers are built here, before the view exists, because the attachment collector
        // and the menu listeners call them later.
        preparePermissionsHandlers()
        // savedInstanceState is passed on, so the attachment view model gets its saved state and
        // the size limit written by onSaveInstanceState can be reused.
        provideAttachmentViewModel(
            requireContext().applicationContext,
            savedInstanceState
        )
    }

    /**
     * ViewModelProvider returns the stored instance when this fragment already has one, so these
     * data sources and configs apply only when the view model is first created. The theme must
     * define the directory and mask attributes, because a null value fails the String cast.
     */
    private fun provideAttachmentViewModel(
        applicationContext: Context,
        bundle: Bundle?
    ) {

        // The same limit goes to the video data source and to the view model; it is -1 when
        // neither the controller nor the saved state had one.
        val maxFileSize = getMaxFileSize(bundle)
        val filesDatasource = FilesDatasource(applicationContext)
        attachmentViewModel =
            ViewModelProvider(
                this,
                AttachmentViewModelFactory(
                    PhotoAttachmentDatasource(this),
                    VideoAttachmentDatasource(
                        this,
                        maxFileSize,
                        Utils.getIntegerFromTheme(activity, R.attr.nchat_menu_item_video_quality)
                    ),
                    FilesAttachmentDatasource(this),
                    FileInfoDatasource(applicationContext),
                    PermissionsDatasource(applicationContext),
                    HardwareSettingsDatasource(applicationContext),
                    filesDatasource,
                    AttachmentFileConfig(
                        directoryName = Utils.getStringFromTheme(
                            activity,
                            R.attr.ncchat_chat_image_directory_name
                        ) as String,
                        maskFileName = Utils.getStringFromTheme(activity, R.attr.ncchat_chat_mask_file_name)
                            as String,
                        suffix = ".jpg",
                        rootDirectoryType = Environment.DIRECTORY_PICTURES
                    ),
                    AttachmentFileConfig(
                        directoryName = Utils.getStringFromTheme(
                            activity,
                            R.attr.ncchat_chat_video_directory_name
                        ) as String,
                        maskFileName = Utils.getStringFromTheme(activity, R.attr.ncchat_chat_mask_file_name)
                            as String,
                        suffix = ".mp4",
                        rootDirectoryType = Environment.DIRECTORY_MOVIES
                    ),
                    maxFileSize,
                    this,
                    bundle
                )
            ).get(AttachmentViewModel::class.java)
    }

    /**
     * Collects attachment results in the fragment's lifecycleScope, so the collection lasts until
     * the fragment is destroyed, not only while the view exists. A success puts the file into the
     * input controller; a failure leads to a toast or to a request for the missing permission.
     */
    private fun observeAttachmentViewModel() {
        attachmentObserveJob?.cancel()

        attachmentObserveJob = attachmentViewModel.observeAttachmentFlow()
            .onEach { attachmentResult ->
                if (attachmentResult is AttachmentResult.Success) {
                    inputController?.selectFile(attachmentResult.fileInfo)
                } else if (attachmentResult is AttachmentResult.Failed) {
                    when (val reason = attachmentResult.reason) {
                        UnknownError -> {
                            showToast(getString(R.string.nchat_cant_choose_file))
                        }
                        is NoPermissions -> when (reason.attachmentType) {
                            // Each handler's grant action repeats the same attachment request, so
                            // the user does not have to press the menu item again after granting.
                            AttachmentType.PHOTO -> photoCameraPermissionsHandler
                                .requirePermissions()

                            AttachmentType.VIDEO -> videoCameraPermissionsHandler
                                .requirePermissions()

                            AttachmentType.FILE -> readExternalStoragePermissionsHandler
                                .requirePermissions()

                            else -> Unit
                        }
                        HardwareCameraProblem -> {
                            Log.e(TAG, "Try open camera but device has not hardware feature camera")
                            showToast(getString(R.string.nchat_open_camera_error_message))
                        }
                        OpenFileError -> {
                            showToast(getString(R.string.nchat_cant_choose_file))
                        }
                        is ExtraFileSize -> {
                            // The size message needs resources, so the result is dropped when the
                            // fragment has no context.
                            val context = context ?: return@onEach
                            showExtraFileSizeError(context, reason.maxFileSize)
                        }
                    }
                }
            }.launchIn(lifecycleScope)
    }

    /**
     * Picks the limit in this order: the controller's value unless it is -1, then the saved
     * bundle, then -1. Bundle.getLong gives 0 when the key is absent. Example: after recreation
     * with no controller yet and 5000000 saved, it returns 5000000.
     */
    private fun getMaxFileSize(bundle: Bundle?): Long {
        val controllerMaxFileSize = chatController?.getMaxFileSize()
        // -1 marks a size that is not set
        return when {
            controllerMaxFileSize != null && controllerMaxFileSize != -1L -> {
                controllerMaxFileSize
            }
            bundle != null -> {
                bundle.getLong(ATTACHMENT_MAX_FILE_SIZE)
            }
            else -> -1L
        }
    }

    /**
     * Connects the view model's flows and callbacks to the controller and the views. It is called
     * from onViewCreated after initViews because the date collectors use fixedDateDivider and
     * messagesList.
     */
    private fun setupViewModelObservers() {
        // Each collector lives as long as the view, so a view made again keeps one of each.
        // Errors are shown through the controller with false as the second argument.
        chatConversationViewModel.observeChatErrors()
            .onEach { error ->
                chatController?.showErrorMessage(error, false)
            }.launchIn(viewLifecycleOwner.lifecycleScope)

        chatConversationViewModel.observeSendMessageByMessageButton()
            .onEach { (text, data) ->
                inputController?.onButtonClick(text, data)
            }.launchIn(viewLifecycleOwner.lifecycleScope)

        chatConversationViewModel.observeRedirectByMessageButton()
            .onEach { link ->
                redirectByLink(link)
            }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Without a controller, a new empty cache is used; it shares nothing with the controller's
        // cache.
        chatConversationViewModel.setMessageCache(
            chatController?.messagesCacheDataSource
                ?: MessagesCacheDataSource()
        )

        // Each loaded history page is handed to the controller together with its offset.
        chatConversationViewModel.onHistoryLoaded { offset, events ->
            chatController?.addToHistory(offset, events)
        }

        // The controller turns a failed request into a chat error and shows it; with no controller
        // nothing is shown.
        chatConversationViewModel.setOnRequestError { response, throwable ->
            chatController?.run {
                val error = getMessageFromErrorResponse(response, throwable)
                showErrorMessage(error, false)
            }
        }

        // Collected only when grouping is on, because fixedDateDivider is not initialized
        // otherwise.
        if (areMessagesGroupedByDate) {
            chatConversationViewModel.observeFixedDateDividerUpdates()
                .onEach { dateTime ->
                    fixedDateDivider.updateDate(dateTime)
                }.launchIn(viewLifecycleOwner.lifecycleScope)

            chatConversationViewModel.observeEventVisibilityStateChanges()
                .onEach { state ->
                    if (messagesList.adapter !is ConversationAdapter) return@onEach
                    // Posted so the adapter change runs from the message queue rather than while
                    // RecyclerView may be in a layout or scroll pass, where adapter notifications
                    // are not allowed.
                    messagesList.post {
                        (messagesList.adapter as ConversationAdapter).changeChatEventVisibility(
                            state.index,
                            state.isVisibleInHistory
                        )
                    }
                }.launchIn(viewLifecycleOwner.lifecycleScope)
        }
    }

    /**
     * Builds the five permission handlers. Photo and video ask for WRITE_EXTERNAL_STORAGE only
     * below API 29, and from API 29 on the file handler gets no permission list.
     */
    private fun preparePermissionsHandlers() {
        geoPermissionsHandler =
            FragmentPermissionsHandler(
                this,
                arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
                {
                    // Granting location sends it at once.
                    sendLocation()
                },
                {
                    // On denial, the input regains focus and the reason is shown through the
                    // controller's error display.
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
                    // Both outcomes of the audio request are reported to the view model.
                    chatConversationViewModel.onRecordAudioPermissionResult(true)
                },
                {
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
                    // After the grant, the photo request the user started is made again.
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


    /**
     * Only inflates the layout, without attaching it; view lookups and wiring happen in
     * onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.nchat_fragment_chat_dialog, container, false)
    }

    /**
     * The order matters: config must be read before initViews, whose inflateInputView passes it to
     * the input view, and initViews must run before the observers and the record setup use the
     * views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        config =
            requireArguments().run {
                // From API 33 the typed getParcelable is used, and older versions use the
                // deprecated call; a missing config fails the non-null assertion.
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

        playListItemManager = chatConversationViewModel.getPlayListItemManager()

        // On a fresh start the shared play list is cleared; after recreation it is kept, so the
        // playback state of its items carries over.
        if (savedInstanceState == null) {
            playListItemManager.clear()
        }

        // The observer registered inside runs only once the view lifecycle is started; by then the
        // code below has set playRecordsController, so its error observer can be attached.
        setupRecordAvailableTypeObserver(savedInstanceState)

        // Reuse the controller already attached to the play list, or attach a new one
        if (playRecordsController == null) {
            // The manager lives in the view model, so a controller that an earlier view attached
            // to it is found again here.
            playRecordsController = playListItemManager.playListener as PlayRecordsController?
            if (playRecordsController == null) {
                playRecordsController = PlayRecordsController()
                playListItemManager.playListener = playRecordsController!!
            }
        }
    }

    /**
     * Each time the view owner is set and a controller exists, the record availability type and
     * the play errors are observed for that owner. On a fresh start it also starts clearing stored
     * records and asks for RECORD_AUDIO when recording is available.
     */
    private fun setupRecordAvailableTypeObserver(savedInstanceState: Bundle?) {
        viewLifecycleOwnerLiveData.observe(viewLifecycleOwner) { fragmentViewLifecycleOwner ->
            if (fragmentViewLifecycleOwner != null && chatController != null) {
                chatConversationViewModel.observeRecordAvailabilityType()
                    .observe(fragmentViewLifecycleOwner) {
                        handleRecordAvailableType(this, fragmentViewLifecycleOwner, it)
                    }
                playRecordsController?.error?.observe(fragmentViewLifecycleOwner) { error ->
                    handleRecordPlayError(this, error)
                }
            }
        }


        if (savedInstanceState == null) {
            // Runs only on a fresh start, not after recreation.
            chatConversationViewModel.voiceRecordsStorage.startBackgroundClear(
                requireActivity().applicationContext
            )

            if (chatConversationViewModel.checkRecordAvailable()) {
                // The grant or denial reaches the view model through the actions of
                // recordAudioPermissionsHandler.
                recordAudioPermissionsHandler.requirePermissions()
            }
        }
    }

    /**
     * Posted to the view so it runs after layout. The recording is checked again because it may
     * have ended meanwhile, and the elapsed duration is passed so the timer continues from it.
     */
    fun restorePinnedRecordingMode(inputView: InputViewWithVoiceMessages) {
        inputView.post {
            if (voiceRecorder?.isRecording == true) {
                inputView.restorePinnedRecordingMode(
                    chatConversationViewModel.getRecordingDurationMillis()
                )
            }
        }
    }

    /**
     * Listeners are added on every resume; clearListeners removes all scroll listeners through
     * clearOnScrollListeners during onPause.
     */
    override fun onResume() {
        super.onResume()
        if (areMessagesGroupedByDate) {
            messagesList.addOnScrollListener(fixedDateDividerScrollListener)
        }
        messagesList.addOnScrollListener(shouldShowScrollToBottomListener)
        messagesList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Loads a history page when the first visible position is 0 or 1, the controller
                // has more history and no page is loading. Example: a first visible position of 1
                // loads, 2 does not. The isLoading check stops a new request on each scroll step
                // while a page is pending.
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
            // Returning false never takes the gesture away from the items; the listener only
            // watches the actions.
            override fun onInterceptTouchEvent(recyclerView: RecyclerView, motionEvent: MotionEvent): Boolean {
                if (lastListMotionEventAction == MotionEvent.ACTION_DOWN && motionEvent.action == MotionEvent.ACTION_UP) {
                    Utils.hideKeyboard(activity)
                }
                lastListMotionEventAction = motionEvent.action
                return false
            }
        })
    }

    /**
     * Calls clearListeners first. When the activity is really leaving, playback stops, and a
     * recording in progress on the voice-message view becomes an attached record. During a
     * configuration change both are left for the recreated fragment.
     */
    override fun onPause() {
        super.onPause()
        clearListeners()
        // With no activity, everything below is skipped, including the recording view stop and the
        // voice helper overlap.
        val activity = activity ?: return
        val isChangingConfigurations = activity.isChangingConfigurations
        if (!isChangingConfigurations) {
            playListItemManager.stopPlaying()
            stopPlayingAttachedRecord()
        }
        if (!isChangingConfigurations && voiceRecorder?.isRecording == true
            && inputView is InputViewWithVoiceMessages
        ) {
            // The running recording is kept as an attached record instead of being lost.
            attachCurrentMessageRecord()
        }
        // A recording view is told that recording stopped, after the possible attach above.
        if (inputView is RecordingView) {
            (inputView as RecordingView).onRecordStop()
        }
        onOverlapVoiceHelperView()
    }

    private fun stopPlayingAttachedRecord() {
        chatConversationViewModel.attachedRecord?.playManager?.stopPlaying()
    }

    /**
     * dismissAllowingStateLoss is used because instance state may already be saved here, and a
     * plain dismiss then throws; showRateDialog can show the dialog again later.
     */
    override fun onStop() {
        starRateDialog?.dismissAllowingStateLoss()
        super.onStop()
    }

    /**
     * Syncs the UI before wiring the listeners, then clears recreating, so later resumes run a
     * full sync only when the auth data changed.
     */
    override fun onResumeWithChatController(chatController: ChatController) {
        onSyncUIOnResume()
        setListeners()
        recreating = false
    }

    /**
     * Turns an ongoing recording into an attached record. The view leaves recording mode, and a
     * recording that is too short is dropped with a toast. Otherwise the result file becomes the
     * view model's attached record and is bound to the view's player.
     */
    private fun attachCurrentMessageRecord() {
        if (inputView !is InputViewWithVoiceMessages) return
        val inputView = inputView as InputViewWithVoiceMessages
        inputView.cancelRecording()

        // Stops the recording here; null means it was not running, or was too short and has
        // already been cancelled.
        val duration = getRecordDurationOrCancelIfTooShort() ?: return

        try {
            // Without a result file the method ends without a message.
            val resultFileInfo = voiceRecorder?.getResultFileInfo() ?: return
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

    /**
     * The play managers live in the view model, so their bindings to the views being destroyed are
     * dropped here.
     */
    override fun onDestroyView() {
        playListItemManager.unbindViews()
        chatConversationViewModel.attachedRecord?.playManager?.unbindView()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Only a real destruction cancels the recording; across a configuration change the view
        // model's recorder keeps running, and handleRecordAvailableType restores the pinned mode.
        if (activity != null && requireActivity().isChangingConfigurations != true) {
            voiceRecorder?.cancel()
        }
        super.onDestroy()
    }

    override fun onDetach() {
        // Built with the activity, so it is dropped on detach; onStartRecording builds a new one
        // when an activity is present.
        voiceMessageRecordController = null
        super.onDetach()
    }

    override fun resetChatFragment() {
        super.resetChatFragment()
        // The finished conversation's rows go, so the saved list state keeps no scroll position for
        // the next conversation, which opens at its newest row.
        if (view != null) messagesList.adapter = null
    }

    /**
     * Takes the controller's input controller and restarts the attachment collection;
     * observeAttachmentViewModel cancels the previous job, so repeated connections keep one
     * collector.
     */
    override fun onChatServiceConnected() {
        inputController = chatController?.inputController
        observeAttachmentViewModel()
    }

    /**
     * Stops any playing list item, creates the recorder on first use and starts it. The start
     * callback informs the view model, starts the session timer and the record-started controller.
     * A failure, whether reported through the callback or thrown, goes to the recording view and
     * to a toast.
     */
    override fun onStartRecording(recordSession: VoiceRecordSession?) {
        playListItemManager.stopPlaying()
        if (voiceRecorder == null) {
            voiceRecorder = chatConversationViewModel.requireVoiceRecorder(
                { chatController?.getCurrentDialogInfo() ?: DialogInfo(0L, 0L) }
            )
        }

        try {
            voiceRecorder?.start({
                chatConversationViewModel.onStartRecording()
                recordSession?.startRecordingTimer()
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

    /**
     * Returns true only when a voice record was handed to the input controller. A recording that
     * is short or not running, a missing file, a missing controller or an exception gives false.
     */
    override fun onEndRecording(): Boolean {
        val recordDuration = getRecordDurationOrCancelIfTooShort() ?: return false
        return try {
            val recordedAudioFile = voiceRecorder?.getResultFileInfo()
            recordedAudioFile?.let {
                // This return leaves onEndRecording itself with false, not just the let block.
                val controller = inputController ?: return false
                inputView?.hideReplyView()
                // The file is renamed by getAudioFileInfo before it is submitted; the duration is
                // the value returned when the view model stopped the recording.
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
     * Stops the recording through the view model and returns its length in milliseconds, or null
     * when it was not recording or the recording was too short. Example: with a minimum of 1000, a
     * 600 ms recording is cancelled with a toast and gives null, and a 1500 ms recording gives
     * 1500.
     */
    private fun getRecordDurationOrCancelIfTooShort(): Int? {
        if (voiceRecorder?.isRecording != true) {
            return null
        }
        val recordDuration = chatConversationViewModel.onStopRecording()
        if (recordDuration < chatConversationViewModel.getMinRecordTimeMillis()) {
            voiceRecorder?.cancel()
            showRecordCancelMessage()
            return null
        }
        return recordDuration
    }

    /**
     * Returns the AttachedRecord built from the result file, or null when the recording was too
     * short, produced no file or failed; the return inside let leaves the whole method.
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

    /**
     * Cancels without producing a file, with no duration check or toast.
     */
    override fun onStopRecording() {
        voiceRecorder?.cancel()
    }


    /**
     * A record of any other type is ignored. The record goes into the view model first, so it is
     * kept even when there is no view to bind it to now.
     */
    override fun onAttachRecord(record: Any, playerView: PlayerView) {
        if (record !is AttachedRecord) return

        chatConversationViewModel.attachedRecord = record
        view?.let {
            adjustUiToAttachedRecordMode(record, playerView)
        }
    }

    /**
     * Binds the record's play manager to the given player view, so that view's controls drive this
     * record's playback.
     */
    private fun adjustUiToAttachedRecordMode(attachedRecord: AttachedRecord, playerView: PlayerView) {
        attachedRecord.playManager.also {
            it.bindView(playerView)
        }
    }

    /**
     * Leaves attached mode, stops and unbinds the record's player, then submits the record with
     * its stored duration. Without an input controller, the record is deleted through the view
     * model instead of staying attached.
     */
    override fun onSendAttachedRecord() {
        val inputView = inputView
        if (inputView is InputViewWithVoiceMessages) {
            inputView.setIsInRecordAttachedMode(false)
        }

        chatConversationViewModel.attachedRecord?.let {
            it.playManager.stopPlaying()
            it.playManager.unbindView()

            val controller = inputController
            if (controller != null) {
                inputView?.hideReplyView()
                controller.submitVoiceRecord(getAudioFileInfo(it.file), it.durationMillis)
                // Cleared after the record is handed over, so handleRecordAvailableType does not
                // bring it back on recreation.
                chatConversationViewModel.attachedRecord = null
            } else {
                chatConversationViewModel.deleteAttachedRecord()
            }
        }
    }

    /**
     * Builds the upload name from the current time formatted with the theme's file-name mask, then
     * a dot and the extension MimeTypeMap gives for the record's MIME type, for example .mp3 for
     * audio/mpeg. The uri, size and type stay unchanged.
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

    /**
     * Unbinds and stops the player first, then asks the view model to delete the attached record.
     */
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

    /**
     * These texts come from theme attributes; when the theme lacks one, the call throws with the
     * attribute's name.
     */
    private fun getRecordPlayErrorMessage(): CharSequence {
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

    /**
     * requireActivity throws when the fragment is not attached to an activity.
     */
    private fun showToast(message: CharSequence) {
        Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Looks up the views, builds the input view through inflateInputView and sets the attachment
     * menu listeners; it returns at once when the fragment has no context.
     */
    private fun initViews(view: View) {
        if (context == null) return
        chatDialogLayout = findViewById(R.id.chat_dialog_layout)
        fileUploadView = findViewById<FileUploadView>(R.id.file_upload_view).apply {
            setRemoveAttachClickListener {
                removeAttachFile()
            }
        }
        routeToOperatorButton = findViewById<Button>(R.id.route_to_operator).apply {
            setOnClickListener {
                onRouteToOperatorClicked()
            }
        }
        connectionStateView = findViewById(R.id.connection_state)
        inlineWelcomeView = findViewById(R.id.inline_welcome_view)
        inlineWelcomeTextView = inlineWelcomeView.findViewById<TextView>(R.id.welcome_text).apply {
            // Makes links in the welcome text clickable; showFragmentWelcomeView fills the text
            // with linkified HTML.
            trySetMovementMethod(LinkMovementMethod.getInstance())
        }
        scrollToBottom = findViewById<ScrollToBottomButton>(R.id.scroll_to_bottom).apply {
            setOnClickListener {
                scrollToBottom()
            }
        }
        // The button starts hidden until the scroll listener decides otherwise.
        shouldShowScrollToBottomListener.shouldShow(false)

        showcaseBlockedErrorView = findViewById(R.id.showcase_blocked_error_layout)
        showcaseBlockedErrorText = findViewById(R.id.common_showcase_blocked_text)
        inputLayoutsCardView= findViewById(R.id.input_layouts)

        suggestionsList = findViewById<RecyclerView>(R.id.suggestions).apply {

            // With no item animator, suggestion changes apply at once.
            itemAnimator = null
            suggestionsAdapter = SuggestionsAdapter()
            adapter = suggestionsAdapter
        }
        messagesList = findViewById<RecyclerView>(R.id.messages_list).apply {
            messagesListLayoutManager = ConversationLayoutManager(view.context, this).apply {
                // stackFromEnd lays the list out from the bottom, so a short conversation sits
                // above the input and a long one opens at its newest row.
                stackFromEnd = true
            }
            layoutManager = messagesListLayoutManager
            itemAnimator = ChatItemAnimator()
        }
        inputHolder = findViewById(R.id.input_view_holder)
        chatMenu = findViewById(R.id.chat_menu)
        if (areMessagesGroupedByDate) {
            fixedDateDivider = findViewById<FixedDateDivider>(R.id.fixed_date_divider).apply {
                // Tells the view model when the divider has finished hiding.
                onHideFinishListener = { chatConversationViewModel.onFixedDateDividerHide() }
            }
        }
        val inputViewContext = requireContext()
        // Picasso uses the OkHttp client from RetrofitConfig, so images load with the same client
        // setup as the chat API calls. One instance serves every view.
        val picasso = RetrofitConfig.getPicasso(requireContext())

        // Each input view callback (send, typing, attach, reply cancel and reply content) goes to
        // the input controller when one exists.
        inputView = inflateInputView(inputViewContext, picasso).apply {
            scrollToBottomCallback = { scrollToBottom() }
            onSendButtonClickListener = {
                inputController?.run {
                    // Sends the current text with the reply id and stops the visitor typing
                    // signal; the reply view is hidden even when there is no controller.
                    sendMessage(null, currentText, false, null, false, replyId, false, null, null)
                    chatController?.stopVisitorTyping()
                }
                hideReplyView()
            }
            onTextChangeListener = { text ->
                inputController?.run {
                    setCurrentText(text)
                    // Each text change stores the text in the controller and signals visitor
                    // typing.
                    chatController?.startVisitorTyping()
                }
            }
            attachClickListener = View.OnClickListener {
                onAttachClick(view)
            }
            if (this is InputViewWithVoiceMessages) {
                // Only the voice-message view takes the fragment as its record listener.
                setRecordListener(this@ChatConversationFragment)
            }

            setInputPlaceholder(chatController?.placeholderMessage)

            chatController?.run {
                // The blocked-showcase state is observed in the fragment's lifecycleScope, and
                // only when a controller exists while the view is built.
                setupShowcaseBlockedObserver(lifecycleScope, ShowcaseBlockedFlowProvider(this))
            }

            onCancelReplyClickListener = {
                inputController?.run { replyId = null }
                hideReplyView()
            }
            onReplyContentClickListener = {
                if (inputController?.replyId != null) {
                    chatController?.run {
                        // The reply target is looked up by id and scrolled to by its index in
                        // chatEvents; an event missing from the loaded list gives -1 and no
                        // scroll.
                        chatConversationViewModel.getReplyMessageFromId(showcaseId, inputController!!.replyId, chatApi)?.let {
                            val position = chatEvents.indexOf(it)
                            if (position != -1) {
                                messagesList.scrollToPosition(position)
                            }
                        }
                    }
                }
            }
        }

        // Photo attach: with CAMERA and WRITE_EXTERNAL_STORAGE granted the request runs directly,
        // otherwise the handler asks first; the menu flag is reset in both cases.
        chatMenu.setMenuItemPhotoClickListener {
            context?.let {
                if (
                    Utils.isPermissionGranted(
                        requireContext(), Manifest.permission.CAMERA
                    ) && Utils.isPermissionGranted(
                        requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    attachmentViewModel.requestForAttachmentPhoto()
                } else {
                    photoCameraPermissionsHandler.requirePermissions()
                }
                inputController?.showChatMenu = false
            }
        }
        // Same flow as the photo item, for video.
        chatMenu.setMenuItemVideoClickListener {
            context?.let {
                if (
                    Utils.isPermissionGranted(
                        requireContext(), Manifest.permission.CAMERA
                    ) && Utils.isPermissionGranted(
                        requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    attachmentViewModel.requestForAttachmentVideo()
                } else {
                    videoCameraPermissionsHandler.requirePermissions()
                }
                inputController?.showChatMenu = false
            }
        }
        // Documents check only READ_EXTERNAL_STORAGE before picking.
        chatMenu.setMenuItemDocumentClickListener {
            context?.let {
                if (
                    Utils.isPermissionGranted(
                        requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                ) {
                    attachmentViewModel.requestForAttachmentFile()
                } else {
                    readExternalStoragePermissionsHandler.requirePermissions()
                }
                inputController?.showChatMenu = false
            }
        }
        chatMenu.setMenuItemLocationClickListener {
            context?.let {
                // With location off, a dialog is shown and a result listener on requestKey waits
                // for its action; with location on, the permissions are checked and the location
                // is sent.
                if (inputController?.isLocationEnabled(requireContext()) != true) {
                    val locationDialog = LocationDialog()
                    locationDialog.show(childFragmentManager, null)
                    // Action 0 from the location dialog opens the system location settings
                    childFragmentManager.setFragmentResultListener("requestKey", this) { _, result ->
                        when (result.getInt("actionKey")) {
                            0 ->
                                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }
                    }
                } else {
                    getPermissionsAndSendLocation()
                }
                inputController?.showChatMenu = false
            }
        }
        chatMenu.setMenuCancelListener {
            inputController?.showChatMenu = false
        }
    }

    private fun onAttachClick(view: View) {
        // The menu is shown by onInputFormChanged while the controller says it is open.
        inputController?.showChatMenu = true
        onInputFormChanged()
        Utils.hideKeyboard(activity)
        // The root view takes focus, so the back key closes the menu before it leaves the screen.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        // The listener returns closeMenu for both the down and the up of the back key, so both are
        // consumed while the menu is visible, and only the up event closes it. When the menu is
        // hidden, the key passes on.
        view.setOnKeyListener { _, keyCode, event ->
            val closeMenu = keyCode == KeyEvent.KEYCODE_BACK && chatMenu.menuIsVisible()
            if (closeMenu && event.action == KeyEvent.ACTION_UP) {
                inputController?.showChatMenu = false
                chatMenu.hideMenu()
            }
            closeMenu
        }
    }

    /**
     * Picks the input view class from the theme's record type, adds the view to inputHolder and
     * returns it. The voice helper view also gets the shared helper view model, a sender for
     * recognized text, an error reporter and a showing-state collector, and the card loses its
     * elevation.
     */
    private fun inflateInputView(context: Context, picasso: Picasso): InputView {
        val inputType = chatConversationViewModel.getRecordAvailableTypeByTheme(context)
        val inputView =
            if (inputType is RecordAvailableType.VoiceMessages) {
                InputViewWithVoiceMessages(context, picasso, config)
            } else if (inputType is RecordAvailableType.VoiceHelper) {
                InputViewWithVoiceHelper(context, picasso, config).apply {
                    // Built once per fragment instance and reused when the view is rebuilt.
                    if (voiceHelperViewModel == null) {
                        voiceHelperViewModel = VoiceHelperViewModel(
                            requireActivity().application,
                            this@ChatConversationFragment
                        )
                    }
                    // Recognized text is sent with the same call as typed text and with the
                    // current reply id, but with the fifth argument true; recognition errors go to
                    // the controller as RecognitionError.
                    initViewModel(checkNotNull(voiceHelperViewModel),
                        lifecycleScope,
                        { recognizeResults -> inputController?.apply { sendMessage(null, recognizeResults,
                            false, null, true, replyId, false, null, null) } },
                        { recognitionError -> chatController?.showErrorMessage(
                            RecognitionError(recognitionError.message), false) }
                    )
                    viewModel?.observeVoiceHelperShowingState()
                        ?.onEach {
                            // Each showing-state change is passed to the controller, and the reply
                            // view is hidden whenever the helper shows.
                            chatController?.onVoiceHelperShowStateChange(it)
                            if (it)
                                this@ChatConversationFragment.inputView?.hideReplyView()
                        }
                        ?.launchIn(lifecycleScope)
                    inputLayoutsCardView.cardElevation = 0f
                }
            } else {
                InputView(context, picasso, config)
            }
        // The same 2 dp elevation applies to every input view kind.
        inputView.elevation = Utils.dp2px(context.resources, 2f)
        // A generated id gives the added view its own id, which Android needs in order to save and
        // restore view state.
        inputView.id = ViewCompat.generateViewId()
        inputHolder.addView(inputView)
        return inputView
    }

    /**
     * Location is sent only when both the fine and the coarse permission are granted; otherwise
     * the geo handler asks, and its grant action sends.
     */
    private fun getPermissionsAndSendLocation() {
        if (context != null
            && Utils.isPermissionGranted(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            && Utils.isPermissionGranted(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            sendLocation()
        } else {
            geoPermissionsHandler.requirePermissions()
        }
    }

    /**
     * Builds the loader factory the adapter uses for voice records, from the view model's record
     * storage, the controller's file controller and a media source factory.
     */
    private fun createPlayListItemRecordLoaderFactory(
        appContext: Context,
        fileController: FileController
    ) = PlayListItemRecordLoaderFactory(
        appContext,
        chatConversationViewModel.voiceRecordsStorage,
        fileController,
        MediaSourceFactory(appContext)
    )

    /**
     * Nothing happens without a controller, a showcase and an input controller. Changed auth data
     * replaces the adapter with a new one and runs a full sync. Otherwise the placeholder is
     * refreshed, an adapter is set if the list has none, and a full sync runs only while
     * recreating. The input form is synced in both branches.
     */
    private fun onSyncUIOnResume() {
        chatController.let { currentController ->
            if (currentController == null || currentController.showcase == null || inputController == null)
                return

            if (currentController.isAuthDataChanged) {
                // swapAdapter with true removes and recycles the old rows, which were built under
                // the previous auth data.
                messagesList.swapAdapter(conversationAdapter, true)
                currentController.isAuthDataChanged = false
                syncUI(UIChangeType.ALL)
                onInputFormChanged()
            } else {
                inputView?.setInputPlaceholder(currentController.placeholderMessage)
                if (messagesList.adapter == null)
                    messagesList.adapter = conversationAdapter
                if (recreating) {
                    syncUI(UIChangeType.ALL)
                }
                onInputFormChanged()
            }
        }
    }

    /**
     * Marks as read the last ChatEvent at or above the last fully visible row. Example: with row
     * 12 last fully visible, rows 12 and 11 not events and row 10 an event, row 10's id is marked.
     * With no fully visible row the position is -1 and nothing is marked.
     */
    private fun onMessageShown() {
        val chatController = chatController
        if (chatController == null)
            return
        // Posted so the positions are read after the pending layout.
        messagesList.post {
            val layoutManager = messagesList.layoutManager as LinearLayoutManager?
            val adapter = messagesList.adapter as ConversationAdapter?
            if (layoutManager == null || adapter == null)
                return@post
            var position = layoutManager.findLastCompletelyVisibleItemPosition()
            val currentList = adapter.currentList
            // Clamped so a position past the end of currentList cannot index out of range.
            if (position >= currentList.size)
                position = currentList.size - 1
            var chatEvent: ChatEvent? = null
            while(position >= 0 &&
                currentList[position].type != ConversationListItemWrapper.Type.ChatEvent) {
                position--
            }
            if (position >= 0) {
                chatEvent = currentList[position].item as ChatEvent
            }
            if (chatEvent == null)
                return@post
            chatController.markMessageRead(chatEvent.id)
        }
    }

    /**
     * Needs both the controller and a context; the error callback shows a toast when the location
     * cannot be obtained.
     */
    private fun sendLocation() {
        if (inputController != null && context != null) {
            inputView?.hideReplyView()
            inputController!!.sendLocation(requireContext(), null, {
                showToast(getString(R.string.nchat_get_location_error_message))
            }, false, null, null)
        }
    }

    private fun setFocusOnInputView() {
        inputView?.setInputFocus()
    }

    /**
     * Works like the auth branch of onSyncUIOnResume, except that it keeps an existing adapter and
     * refreshes all its rows instead of swapping it, then wires the listeners again.
     */
    private fun onAuthDataForcedChange() {
        val currentController = chatController
        if (currentController == null || currentController.showcase == null || inputController == null)
            return
        currentController.isAuthDataChanged = false
        if (messagesList.adapter == null)
            messagesList.adapter = conversationAdapter
        else
            messagesList.adapter!!.notifyDataSetChanged()
        syncUI(UIChangeType.ALL)
        onInputFormChanged()
        setListeners()
    }

    // Builds the adapter for the current showcase; null when there is no controller or showcase
    private val conversationAdapter: ConversationAdapter? get() {
        // Every read of this property builds a new adapter with bottomScroller registered on it.
        return chatController?.run {
            showcase?.let { showcase ->
                ConversationAdapter(
                    requireActivity(),
                    { view, url -> openActivity(view, url) },
                    showcase,
                    fileController,
                    playListItemManager,
                    createPlayListItemRecordLoaderFactory(requireContext(), fileController),
                    { chatEvent, x, y ->
                        chatConversationViewModel
                            .prepareMessageContextMenuDialog(
                                chatEvent,
                                x,
                                y,
                                isFinished,
                                Utils.isOnline(this@ChatConversationFragment.context),
                                isVoiceHelperShowingNow
                            )?.apply {
                                // Actions chosen in the context menu go to MenuButtonClickAction
                                // together with the event, the controller and this fragment.
                                menuButtonClickedListener =
                                    MenuButtonClickAction(
                                        chatEvent,
                                        this@run,
                                        this@ChatConversationFragment
                                    )
                            }?.show(parentFragmentManager, MESSAGE_CONTEXT_MENU_DIALOG)
                    },
                    { replyRequest -> chatConversationViewModel.getReplyMessageFromId(showcaseId, replyRequest.eventId, chatApi) },
                    ReplyMessageScroller(this, this@ChatConversationFragment)
                ).apply {
                    // bottomScroller is registered before showChatEvents, so it is already in
                    // place when the first events are handed over.
                    registerAdapterDataObserver(bottomScroller)
                    showChatEvents(chatEvents)
                    setButtonListener { messageId, buttonLabel, buttonValue, url ->
                        chatController?.let {
                            onButtonMessageClickListener(
                                it.showcaseId,
                                it.conversationId,
                                messageId,
                                buttonLabel,
                                buttonValue,
                                url
                            )
                        }
                    }
                    setReplyListener { chatEvent ->
                        chatController?.let {
                            // A reply to an operator message uses the operator's name, or the
                            // default operator name when it has none; a reply to anything else
                            // uses the default user name.
                            val replyOperatorName = if (it.operatorAccount != null && chatEvent.direction == ChatDialogEventDirection.TO_VISITOR) {
                                it.operatorAccount?.showName
                                    ?: getString(R.string.nchat_reply_operator_default_name)
                            } else {
                                getString(R.string.nchat_reply_user_default_name)
                            }
                            // The reply id is stored on the input controller, so the next send
                            // carries it.
                            inputController?.replyId = chatEvent.id
                            inputView?.showReplyView(replyOperatorName, chatEvent)
                        }
                    }
                    setOnHistoryButtonClickListener { onLoadHistoryButtonClicked() }
                    setMessageShownListener(ConversationAdapter.MessageShownListener { onMessageShown() })
                }
            }
        }
    }

    private fun onButtonMessageClickListener(
        showcaseId: Long,
        conversationId: Long,
        messageId: Long,
        buttonText: String,
        buttonValue: String,
        url: String?
    ) {
        chatConversationViewModel.onMessageButtonClicked(showcaseId, conversationId, messageId, buttonText, buttonValue, url)
    }

    private fun redirectByLink(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, e)
        }
    }

    private fun openActivity(from: ImageView, url: String?) {
        chatController?.setActivityForResultMode(true)
        ImageViewerActivity.start(requireActivity(), from, url)
    }

    /**
     * Wires the input controller callbacks, the controller flows and the adapter listeners. The
     * flows are collected in the fragment's lifecycleScope, and clearListeners removes most of the
     * callbacks and adapter listeners in onPause.
     */
    private fun setListeners() {
        chatController
            ?.let { chatController ->
                inputController?.let { currentInputController ->
                    currentInputController.setListener(object : AttachController.InputFormListener {
                        override fun onInputFormChanged() {
                            this@ChatConversationFragment.onInputFormChanged()
                        }
                    })

                    currentInputController.setSuggestionsListener { suggestions ->
                        suggestionsAdapter.setChatSuggestionList(suggestions)
                        // An empty suggestion list hides the row entirely.
                        if (suggestions.isEmpty()) {
                            suggestionsList.visibility = View.GONE
                        } else {
                            suggestionsList.visibility = View.VISIBLE
                        }
                    }

                    // A tapped suggestion is sent as a message with the current reply id, and the
                    // reply view is hidden.
                    suggestionsAdapter.setSuggestionClickListener { (_, _, text) ->
                        inputController?.let { controller ->
                            controller.sendMessage(null, text, false, null, false, controller.replyId, false, null, null)
                            inputView?.hideReplyView()
                        }
                    }

                    currentInputController.submitFailedListener = ResponseFailedListenerFunction { showErrorMessage(it) }

                    currentInputController.fileUploadListener = FileUploadListener(fileUploadView)
                    // A failed send marks the matching placeholder row as failed.
                    currentInputController.setMessageSendFailedListener { refreshFakeEventInEventsList(it) }

                    chatController.observeNewEventsData()
                        .onEach(::onNewEvents)
                        .launchIn(lifecycleScope)

                    chatController.observeUiChanges()
                        .onEach(::syncUI)
                        .launchIn(lifecycleScope)

                    chatController.observeMessagesChanges()
                        .onEach { onMessagesStatusChanged() }
                        .launchIn(lifecycleScope)

                    chatController.observeShowcaseBlocked()
                        .onEach(::syncBlockedShowcase)
                        .launchIn(lifecycleScope)

                    // CLOSED is ignored; any other state opens the helper, and RECORDING starts
                    // recognition at once.
                    chatController.observeNeedToShowVoiceHelper()
                        .onEach { voiceHelperState ->
                            if (voiceHelperState != VoiceHelperState.CLOSED) {
                                showVoiceHelperView(voiceHelperState == VoiceHelperState.RECORDING)
                            }
                        }
                        .launchIn(lifecycleScope)

                    chatController.setAuthDataForcedChangeListener { onAuthDataForcedChange() }

                    chatController.observeChatIsOnline()
                        .onEach { isOnline ->
                            if (!isOnline) {
                                // Going offline shows the offline row; coming back online does
                                // nothing here.
                                showOfflineMode()
                            }
                        }
                        .launchIn(lifecycleScope)

                    // Sets again the adapter listeners that clearListeners removed; with no
                    // adapter yet, nothing is set here.
                    val adapter = messagesList.adapter as ConversationAdapter?

                    if (adapter != null) {
                        with(adapter) {
                            setButtonListener { messageId, buttonText, buttonValue, buttonLink ->
                                this@ChatConversationFragment.chatController?.let { controller ->
                                    onButtonMessageClickListener(
                                        controller.showcaseId,
                                        controller.conversationId,
                                        messageId,
                                        buttonText,
                                        buttonValue,
                                        buttonLink
                                    )
                                }
                            }
                            setOnHistoryButtonClickListener { onLoadHistoryButtonClicked() }
                            setMessageShownListener { onMessageShown() }
                            setLocationShareClickListener { getPermissionsAndSendLocation() }
                        }
                    }
                }
            }
    }

    /**
     * Runs in onPause. Removes the input controller callbacks, the auth change listener, all
     * scroll listeners and the adapter listeners, stops operator voice message playback and clears
     * the voice helper's outer-source state.
     */
    private fun clearListeners() {
        inputController?.let {
            it.setListener(null)
            it.setSuggestionsListener(null)
            it.submitFailedListener = null
            it.fileUploadListener = null
        }
        chatController?.apply {
            setAuthDataForcedChangeListener(null)
            stopPlaybackOperatorVoiceMessage()
            clearVoiceHelperShowedFromOuterSource()
        }
        messagesList.clearOnScrollListeners()
        messagesList.adapter
            ?.let { it as ConversationAdapter }
            ?.apply {
                setButtonListener(null)
                setLocationShareClickListener(null)
                setOnHistoryButtonClickListener(null)
                setMessageShownListener(null)
            }
    }

    private fun onLoadHistoryButtonClicked() {
        chatController?.loadHistory()
    }

    private fun onStarsSelect(rateLevel: Int) {
        chatController?.rateDialog(rateLevel)
    }

    private fun onStarsCancel() {
        chatController?.rateDialogCancel()
    }

    /**
     * Hands the controller's full event list to the adapter again, so status changes become
     * visible.
     */
    private fun onMessagesStatusChanged() {
        chatController?.let { chatController ->
            messagesList.adapter
                ?.let { it as ConversationAdapter }
                ?.let { adapter ->
                    adapter.showChatEvents(chatController.getChatEvents())
                }
        }
    }

    /**
     * ALL covers buttons, state and error but not offline mode; any other value does nothing.
     */
    private fun syncUI(uiChangeType: UIChangeType) {
        when (uiChangeType) {
            UIChangeType.BUTTONS -> syncButtons()
            UIChangeType.STATE -> syncState()
            UIChangeType.ERROR -> syncError()
            UIChangeType.OFFLINE_MODE -> showOfflineMode()
            UIChangeType.ALL -> {
                syncButtons()
                syncState()
                syncError()
            }
            else -> { }
        }
    }

    /**
     * Saves the controller's limit, or -1 without a controller, for getMaxFileSize after
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong(ATTACHMENT_MAX_FILE_SIZE, chatController?.maxFileSize ?: -1L)
    }

    private fun removeAttachFile() {
        inputController?.selectFile(null)
    }

    /**
     * The format string must hold one placeholder, which is filled with the limit in readable
     * units from Utils.humanReadableByteCount.
     */
    private fun showExtraFileSizeError(context: Context, maxFileSize: Long) {
        val format = getString(R.string.nchat_max_upload_size)
        val nchatMaxUploadSize = String.format(format, Utils.humanReadableByteCount(maxFileSize, context.resources))
        showToast(nchatMaxUploadSize)
    }

    /**
     * A one-shot observer: the first adapter change of any kind scrolls to the bottom and
     * unregisters the observer, so a newly set error or offline row is brought into view once.
     */
    private fun getSyncBottomScroller(adapter: ConversationAdapter): AdapterDataObserver {
        return object : AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                scrollToBottom()
                adapter.unregisterAdapterDataObserver(this)
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                super.onItemRangeChanged(positionStart, itemCount)
                scrollToBottom()
                adapter.unregisterAdapterDataObserver(this)
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                scrollToBottom()
                adapter.unregisterAdapterDataObserver(this)
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                super.onItemRangeRemoved(positionStart, itemCount)
                scrollToBottom()
                adapter.unregisterAdapterDataObserver(this)
            }

            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount)
                scrollToBottom()
                adapter.unregisterAdapterDataObserver(this)
            }
        }
    }

    /**
     * Puts the offline message into the adapter and, when the adapter reports an error row,
     * scrolls to the bottom on the next change.
     */
    private fun showOfflineMode() {
        val adapter = messagesList.adapter as ConversationAdapter? ?: return
        adapter.setOfflineModeMessage(chatController?.offlineModeMessage)
        if (adapter.isErrorAvailable()) {
            adapter.registerAdapterDataObserver(getSyncBottomScroller(adapter))
        }
    }

    /**
     * Acts only for the voice helper view, and tells the controller the helper was opened from
     * outside.
     */
    private fun showVoiceHelperView(startRecognitionImmediately: Boolean) {
        if (inputView is InputViewWithVoiceHelper) {
            val inputViewWithVoiceHelper = inputView as InputViewWithVoiceHelper
            inputViewWithVoiceHelper.showVoiceHelperFromOuterSource(startRecognitionImmediately)
            chatController?.onVoiceHelperShowedFromOuterSource()
        }
    }

    /**
     * Tells the voice helper view that something now covers it; other input view kinds do nothing.
     */
    private fun onOverlapVoiceHelperView() {
        if (inputView is InputViewWithVoiceHelper) {
            (inputView as InputViewWithVoiceHelper).onOverlapVoiceHelper()
        }
    }

    /**
     * None and ActiveSessionBlocked both show the chat; only Blocked hides it behind the error
     * text, using the default text when the state carries no message.
     */
    private fun syncBlockedShowcase(showcaseBlockedType: ShowcaseBlockedType) {
        when (showcaseBlockedType) {
            is ShowcaseBlockedType.None -> hideBlockedShowcase()
            is ShowcaseBlockedType.ActiveSessionBlocked -> hideBlockedShowcase()
            is ShowcaseBlockedType.Blocked -> {
                val blockedShowcaseMessage = showcaseBlockedType.blockedMessage ?: getDefaultBlockedShowcaseMessage()
                showBlockedShowcaseError(blockedShowcaseMessage)
            }
        }
    }

    private fun showBlockedShowcaseError(blockedShowcaseMessage: String) {
        chatDialogLayout.visibility = View.GONE
        showcaseBlockedErrorText.text = blockedShowcaseMessage
        showcaseBlockedErrorView.visibility = View.VISIBLE
    }

    private fun hideBlockedShowcase() {
        chatDialogLayout.visibility = View.VISIBLE
        showcaseBlockedErrorView.visibility = View.GONE
    }

    private fun getDefaultBlockedShowcaseMessage(): String {
        return resources.getString(R.string.nchat_blocked_showcase_default_message)
    }

    /**
     * Works like showOfflineMode, for the controller's error message.
     */
    private fun syncError() {
        val adapter = messagesList.adapter as ConversationAdapter? ?: return
        adapter.setErrorMessage(chatController?.errorMessage)
        if (adapter.isErrorAvailable()) {
            adapter.registerAdapterDataObserver(getSyncBottomScroller(adapter))
        }
    }

    /**
     * Needs both an adapter and a controller; sets the visibility of the route-to-operator button
     * and whether the history button is offered.
     */
    private fun syncButtons() {
        val adapter = messagesList.adapter as ConversationAdapter?
        if (adapter != null && chatController != null) {
            chatController?.let {
                it.let { chatController ->
                    routeToOperatorButton.visibility = if (chatController.isShowRouteToOperatorButton) View.VISIBLE else View.GONE
                }
                adapter.setHistoryAvailable(it.isHasHistory)
            }
        }
    }

    /**
     * Maps the socket state to the connection view and the input's connecting flag. ERROR adds a
     * connection error only when no error is shown. CONNECTED and NONE remove the error only when
     * it is a ConnectionError, so other errors stay. NONE also hides the state view, and inline
     * prechat is synced afterwards.
     */
    private fun syncState() {
        chatController?.let {
            when (it.state) {
                WebSocketState.ERROR -> {
                    if (it.errorMessage == null) {
                        val connectionError = ConnectionError(getString(R.string.nchat_connection_state_disconnected))
                        // The second argument is true here, unlike the other error calls in this
                        // fragment.
                        it.showErrorMessage(connectionError, true)
                    }
                    connectionStateView.setState(DISCONNECTED)
                }
                WebSocketState.CONNECTING -> {
                    inputController?.setSocketConnecting(true)
                    connectionStateView.setState(CONNECTING)
                }
                WebSocketState.CONNECTED -> {
                    inputController?.setSocketConnecting(false)
                    if (it.errorMessage is ConnectionError) {
                        it.hideErrorMessage()
                    }
                    connectionStateView.setState(CONNECTED)
                }
                WebSocketState.NONE -> {
                    if (it.errorMessage is ConnectionError) {
                        it.hideErrorMessage()
                    }
                    connectionStateView.visibility = View.GONE
                    inputController?.setSocketConnecting(false)
                    if (it.errorMessage is ConnectionError) {
                        it.hideErrorMessage()
                    }
                    connectionStateView.setState(CONNECTED)
                }
            }

            syncInlinePrechat()
        }
    }

    /**
     * Acts only for inline prechat. Once the chat has started, no welcome is shown anywhere. With
     * events but no start, the welcome is an adapter row. With no events, the adapter row is off
     * and the fragment's view shows a non-empty welcome; a null text leaves that view as it was.
     */
    private fun syncInlinePrechat() {
        val adapter = messagesList.adapter as ConversationAdapter? ?: return

        chatController?.let { chatController ->
            if (chatController.isPrechatInline) {
                if (chatController.isChatStarted) {
                    showFragmentWelcomeView(false, "")
                    adapter.setInlinePrechat(false, "")
                } else if (chatController.chatEvents.size > 0) {
                    showFragmentWelcomeView(false, "")
                    adapter.setInlinePrechat(true, chatController.welcomeText)
                } else {
                    adapter.setInlinePrechat(false, "")

                    chatController.welcomeText?.let {
                        showFragmentWelcomeView(!TextUtils.isEmpty(it), it)
                    }
                }

            }
        }
    }

    /**
     * Hiding sets both views to GONE but keeps the old text.
     */
    private fun showFragmentWelcomeView(show: Boolean, welcomeText: String?) {
        if (show) {
            inlineWelcomeView.visibility = View.VISIBLE
            inlineWelcomeTextView.visibility = View.VISIBLE
            inlineWelcomeTextView.text = HtmlHelper.linkifyHtml(welcomeText)
        } else {
            inlineWelcomeView.visibility = View.GONE
            inlineWelcomeTextView.visibility = View.GONE
        }
    }

    /**
     * Applies the input controller's state to the input area; runOnUiThread moves calls from other
     * threads onto the UI thread and runs at once when already on it. A hidden input also hides
     * the upload view and the suggestions; otherwise the text, blocking and attach state are
     * applied and the menu is shown when the controller asks for it.
     */
    private fun onInputFormChanged() {
        activity?.runOnUiThread {
            inputController?.run {

                handleFileUploadView(attachedFile)

                inputView?.run {
                    if (isHidden) {
                        visibility = View.GONE
                        fileUploadView.visibility = View.GONE
                        suggestionsList.visibility = View.GONE
                    } else {
                        visibility = View.VISIBLE
                        setText(currentText)
                        // Input is blocked while the socket connects or while the controller
                        // blocks it.
                        isInputBlocked = isSocketConnecting || inputController?.isInputBlocked == true
                        // Attach is also blocked while a file is attached, so a second file cannot
                        // be chosen on top of it.
                        setAttachBlocked(isInputBlocked || isAttachBlocked || attachedFile != null)
                        handleInputViewAttachmentState(this, attachedFile)

                        // showMenu is called only when the menu is not already visible.
                        if (chatMenuIsShow() && chatMenu.visibility != View.VISIBLE) {
                            chatMenu.showMenu()
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: a file that is still uploading blocks the input and leaves attach unselected. After
     * the upload, the input keeps its earlier blocking and attach shows as selected. With no file,
     * neither happens.
     */
    private fun handleInputViewAttachmentState(inputView: InputView, attachmentFile: FileInfo?) {
        val isUploading = inputController?.isUploading ?: false
        inputView.isInputBlocked = inputView.isInputBlocked || attachmentFile != null && isUploading
        inputView.handleAttachSelected(attachmentFile != null && !isUploading)
    }

    private fun handleFileUploadView(attachmentFile: FileInfo?) {
        if (attachmentFile != null) {
            fileUploadView.visibility = View.VISIBLE
            fileUploadView.setFile(attachmentFile)
        } else {
            fileUploadView.visibility = View.GONE
        }
    }

    private fun showErrorMessage(message: ChatError) {
        chatController?.showErrorMessage(message, false)
    }

    /**
     * Flags the placeholder row as failed in place and rebinds only that row.
     */
    private fun refreshFakeEventInEventsList(guid: String) {
        (messagesList.adapter as ConversationAdapter?)?.apply {
            // Searches from the end and marks only the last item whose guid matches.
            for (i in currentList.size - 1 downTo 0) {
                val item = currentList[i].item
                if (item is FakeEvent && guid == item.guid) {
                    item.isFailed = true
                    notifyItemChanged(i)
                    break
                }
            }
        }
    }

    /**
     * Hands the controller's events to the adapter and, while the first row is still on screen,
     * loads another history page.
     */
    private fun onNewEvents(newEventsData: NewEventsData) {
        chatController?.let {
            (messagesList.adapter as? ConversationAdapter)?.apply {

                showChatEvents(it.chatEvents)
                // Inline prechat is re-synced, and the shown rows bound again (a quote they hold may
                // have just been loaded), only when this batch carries history events.
                when (newEventsData.historyEventsQuantity != 0) {
                    true -> { syncInlinePrechat(); notifyItemRangeChanged(0, itemCount) }
                    false -> Unit
                }
                // childCount equal to the last visible position plus one means the rows from 0 are
                // on screen, so the user cannot scroll up to trigger paging. Example: 6 children
                // with last visible 5 loads; last visible 8 does not.
                val childCount = messagesListLayoutManager.childCount
                if (childCount == messagesListLayoutManager.findLastVisibleItemPosition() + 1 && it.isHasHistory) {
                    onLoadHistoryButtonClicked()
                }
            }
        }
    }

    /**
     * Posted so it sees the layout after pending changes. It smooth-scrolls to the last row and
     * force-hides the button, then freezes the button listener until the scroll ends. The date
     * listener is frozen too unless needToShowFixedDateDivider is set. Example: 20 rows with row
     * 19 fully visible return before anything is frozen.
     */
    internal fun scrollToBottom(needToShowFixedDateDivider: Boolean = false) {
        messagesList.post {
            (messagesList.adapter as? ConversationAdapter)?.let {
                messagesList.smoothScrollToPosition(it.itemCount - 1)
            }
            shouldShowScrollToBottomListener.forceSetVisible(false)
            // With the last item already in full view the smooth scroll does nothing and never
            // goes idle, so freezing the listeners would leave them frozen for good.
            if (messagesListLayoutManager.findLastCompletelyVisibleItemPosition() == (messagesList.adapter?.itemCount ?: 0) - 1) return@post
            shouldShowScrollToBottomListener.freezeOnScrollListenerUntilScrollEnds()
            if (areMessagesGroupedByDate && !needToShowFixedDateDivider) {
                fixedDateDividerScrollListener.freezeOnScrollListenerUntilScrollEnds()
            }
        }
    }

    private fun onRouteToOperatorClicked() {
        chatController?.routeToOperator()
    }

    /**
     * Needs an activity and a showcase. Covers the voice helper, marks the dialog as shown in the
     * controller, builds the dialog once with the showcase's rate text, and shows it unless it is
     * already added or showing. The listener is set on every call, so a dialog recovered in
     * onCreate reports to this fragment.
     */
    fun showRateDialog() {
        if (activity == null) return
        chatController?.showcase?.let {
            onOverlapVoiceHelperView()
            chatController?.setShowRateDialog(true)
            if (starRateDialog == null) {
                starRateDialog = StarRateDialog.get(MAX_STARS, DEFAULT_RATING, it.rateText)
            }

            starRateDialog?.run {
                if (!isAdded && !isShowing) {
                    setRating(lastStarsRating)
                    show(this@ChatConversationFragment.parentFragmentManager, STAR_DIALOG)
                }

                setStarDialogListener(object : StarRateDialog.StarDialogListener {
                    override fun onSelect(stars: Int) {
                        lastStarsRating = stars
                    }

                    override fun onConfirm(stars: Int) {
                        onStarsSelect(stars)
                    }

                    override fun onCancel() {
                        onStarsCancel()
                    }
                })
            }
        }
    }

    /**
     * Built once per fragment instance with the attributes of the first call, and later calls show
     * that same instance; dismissing it also dismisses the star dialog.
     */
    fun showQuestionnaireDialog(questionnaireAttributes: Pair<List<ChatInitField>, ExtraInfo>?) {
        if (activity == null) return
        chatController?.let {
            if (questionnaireDialog == null) {
                questionnaireDialog = QuestionnaireDialog.newInstance(
                    it.showcaseId,
                    it.conversationId,
                    config,
                    questionnaireAttributes
                )
                    .also { it.onDismissAction = { starRateDialog?.dismiss() } }
            }
            questionnaireDialog?.show(
                parentFragmentManager,
                QUESTIONNAIRE_DIALOG
            )
        }
    }

    /**
     * Needs a controller with a showcase; built once with the email and connection status current
     * at that time, and later calls show that same instance.
     */
    fun showSaveChatHistoryDialog() {
        if (activity == null) return
        chatController?.let {

            it.showcase ?: return
            if (saveHistoryDialog == null) {
                saveHistoryDialog = SaveChatHistoryDialog.newInstance(
                    it.showcaseId,
                    config,
                    it.email,
                    it.connectionStatus
                )
            }
            saveHistoryDialog?.show(parentFragmentManager, SAVE_HISTORY_DIALOG)
        }
    }

    /**
     * Uses a plain dismiss, unlike onStop.
     */
    fun hideRatingDialog() {
        starRateDialog?.dismiss()
    }
}
