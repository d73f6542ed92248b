package ru.weldalix.chat.chatsdk.fragment

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemManager
import ru.weldalix.chat.chatsdk.audiorecord.VoiceMessagesRecordListener
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecorder
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.controller.InputController
import ru.weldalix.chat.chatsdk.controller.PlayRecordsController
import ru.weldalix.chat.chatsdk.controller.VoiceMessageRecordController
import ru.weldalix.chat.chatsdk.datasources.ConversationItemsIterator
import ru.weldalix.chat.chatsdk.datasources.DateDividerFormatDataSource
import ru.weldalix.chat.chatsdk.datasources.FileInfoDatasource
import ru.weldalix.chat.chatsdk.datasources.HardwareSettingsDatasource
import ru.weldalix.chat.chatsdk.datasources.MessageButtonClickRepository
import ru.weldalix.chat.chatsdk.datasources.attachments.FilesAttachmentDatasource
import ru.weldalix.chat.chatsdk.datasources.attachments.FilesDatasource
import ru.weldalix.chat.chatsdk.datasources.attachments.PhotoAttachmentDatasource
import ru.weldalix.chat.chatsdk.datasources.attachments.VideoAttachmentDatasource
import ru.weldalix.chat.chatsdk.datasources.permissions.PermissionsDatasource
import ru.weldalix.chat.chatsdk.di.AttachmentViewModelFactory
import ru.weldalix.chat.chatsdk.fragment.chathelpers.OnRealScrollListener
import ru.weldalix.chat.chatsdk.fragment.chathelpers.ShouldShowScrollToBottom
import ru.weldalix.chat.chatsdk.fragment.dialog.StarRateDialog
import ru.weldalix.chat.chatsdk.interactors.FixedDateDividerInteractor
import ru.weldalix.chat.chatsdk.interactors.MessageButtonClickInteractor
import ru.weldalix.chat.chatsdk.model.AttachmentFileConfig
import ru.weldalix.chat.chatsdk.ui.ChatMenu
import ru.weldalix.chat.chatsdk.ui.ConnectionStateView
import ru.weldalix.chat.chatsdk.ui.FileUploadView
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationAdapter
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationListItemWrapper
import ru.weldalix.chat.chatsdk.ui.inputview.InputView
import ru.weldalix.chat.chatsdk.ui.suggestion.SuggestionsAdapter
import ru.weldalix.chat.chatsdk.ui.view.FixedDateDivider
import ru.weldalix.chat.chatsdk.ui.view.ScrollToBottomButton
import ru.weldalix.chat.chatsdk.util.FragmentPermissionsHandler
import ru.weldalix.chat.chatsdk.util.Utils
import ru.weldalix.chat.chatsdk.viewmodels.VoiceHelperViewModel

/**
 * Conversation screen fragment. Wires up the view models, the message and attachment
 * data sources, and the scroll-to-bottom handling for the chat messages list.
 */
class ChatConversationFragment : BaseChatFragment(), VoiceMessagesRecordListener {

    companion object {
        /**
         * canonicalName can be null for anonymous or local classes, which does not apply to this
         * top-level class.
         */
        private val TAG = ChatConversationFragment::class.java.canonicalName
        private const val ATTACHMENT_MAX_FILE_SIZE = "attachment_max_file_size"
        const val MESSAGE_CONTEXT_MENU_DIALOG = "MESSAGE_CONTEXT_MENU_DIALOG"
        const val STAR_DIALOG = "STAR_DIALOG"
        private const val RATE_DIALOG_STARS_COUNT = 5
        const val SAVE_HISTORY_DIALOG = "SAVE_HISTORY_DIALOG"
        const val QUESTIONNAIRE_DIALOG = "QUESTIONNAIRE_DIALOG"
        const val FRAGMENT_TAG = "chat_conversation_fragment"

        fun newInstance(config: Config): ChatConversationFragment {
            val fragment = ChatConversationFragment()
            // The key must match the one used when the config is read back. Config has to be
            // Parcelable.
            val arguments = Bundle().apply { putParcelable("CONFIG_EXTRA", config) }
            fragment.arguments = arguments
            return fragment
        }
    }

    internal lateinit var messagesList: RecyclerView

    private lateinit var scrollToBottom: ScrollToBottomButton

    private var messagesListLayoutManager: LinearLayoutManager? = null

    private var suggestionsList: RecyclerView? = null

    private var suggestionsAdapter: SuggestionsAdapter? = null

    internal lateinit var inputController: InputController

    internal lateinit var inputView: InputView
    private lateinit var attachmentViewModel: AttachmentViewModel
    internal lateinit var chatConversationViewModel: ChatConversationViewModel
    private lateinit var videoCameraPermissionsHandler: FragmentPermissionsHandler

    private lateinit var photoCameraPermissionsHandler: FragmentPermissionsHandler
    private lateinit var readExternalStoragePermissionsHandler: FragmentPermissionsHandler

    private lateinit var recordAudioPermissionsHandler: FragmentPermissionsHandler

    private lateinit var geoPermissionsHandler: FragmentPermissionsHandler

    private var fileUploadView: FileUploadView? = null

    private var config: Config? = null

    private var attachmentObserveJob: Job? = null
    private var chatMenu: ChatMenu? = null

    private var showcaseBlockedErrorView: ViewGroup? = null

    private var showcaseBlockedErrorText: TextView? = null

    private var chatDialogLayout: ConstraintLayout? = null

    private var starRateDialog: StarRateDialog? = null

    private var connectionStateView: ConnectionStateView? = null

    private var areMessagesGroupedByDate: Boolean = false

    private var fixedDateDivider: FixedDateDivider? = null

    private var inlineWelcomeTextView: TextView? = null
    private var inlineWelcomeView: View? = null

    private var saveHistoryDialog: SaveChatHistoryDialog? = null

    private var questionnaireDialog: QuestionnaireDialog? = null

    private var voiceHelperViewModel: VoiceHelperViewModel? = null

    private var voiceRecorder: VoiceRecorder? = null
    private var voiceMessageRecordController: VoiceMessageRecordController? = null
    private var playRecordsController: PlayRecordsController? = null
    private var playListItemManager: PlayListItemManager? = null

    /**
     * Set to true in onCreate.
     */
    private var recreating = false

    private lateinit var inputLayoutsCardView: CardView

    private lateinit var inputHolder: FrameLayout

    private lateinit var routeToOperatorButton: Button

    /**
     * Shows or hides the scroll-to-bottom button on request from the list helpers.
     */
    private val shouldShowScrollToBottomListener = object : ShouldShowScrollToBottom {
        override fun shouldShow(show: Boolean) {
            if (show) {
                scrollToBottom.show()
            } else {
                scrollToBottom.hide()
            }
        }
    }

    private var lastStarsRating = 0

    /**
     * -1 matches no MotionEvent action, so it means no action has been recorded yet.
     */
    private var lastListMotionEventAction = -1

    /**
     * Lazy, so the listener is built on first use, after onCreate has set
     * areMessagesGroupedByDate.
     */
    private val fixedDateDividerScrollListener by lazy {
        OnRealScrollListener { _, _ ->
            if (areMessagesGroupedByDate) {
                // A null item, when no row is fully visible, leaves the divider as it is.
                currentListNotNull.findFirstCompletelyVisibleItem()?.let { item ->
                    chatConversationViewModel.showFixedDateDivider(item)
                }
            }
        }
    }

    // Autoscroll when items are inserted right before the trailing items that follow the last chat event
    private val bottomScroller = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            // Keep the base callback before reacting to the insert.
            super.onItemRangeInserted(positionStart, itemCount)

            (messagesList.adapter as ConversationAdapter?)?.let { adapter ->
                val currentList = adapter.currentList
                // Recounted on each insert because the tail of the list can change between
                // inserts.
                var trailingItemsCount = 0
                // Walk back from the end and count the items after the last ChatEvent. If the list
                // holds no ChatEvent, every item counts as trailing, and when itemCount equals the
                // list size, only an empty insert at 0 matches.
                for (index in currentList.size - 1 downTo 0) {
                    if (currentList[index].type == ConversationListItemWrapper.Type.ChatEvent) {
                        break
                    }
                    trailingItemsCount++
                }

                // Autoscroll only when the inserted range ends exactly where the trailing items
                // begin. For example, with 10 items and the last ChatEvent at index 7,
                // trailingItemsCount is 2, so an insert of 2 items at position 6 ends at 8 = 10 -
                // 2 and scrolls.
                if (adapter.itemCount - trailingItemsCount == positionStart + itemCount) {
                    scrollToBottom(needToShowFixedDateDivider = true)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the view model outlives configuration changes.
        // AndroidViewModelFactory needs the Application, hence the cast of the application
        // context.
        chatConversationViewModel =
            ViewModelProvider(
                this,
                ViewModelProvider.AndroidViewModelFactory(requireContext().applicationContext as Application)
            ).get(ChatConversationViewModel::class.java).apply {
                // The config is read before the interactors below are attached.
                readConfig(requireActivity())
                // The lambda reads chatController on each call rather than capturing it now, so a
                // null controller yields a null chatApi.
                setMessageButtonClickInteractor(
                    MessageButtonClickInteractor(
                        requireActivity(),
                        MessageButtonClickRepository { chatController?.chatApi }
                    )
                )
                // Grouping is read from the theme once. The divider interactor is set only when it
                // is on, and the scroll listener checks the same flag before using it.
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
        // After recreation, the star dialog is found again by its tag. On first creation this is
        // null.
        starRateDialog = parentFragmentManager.findFragmentByTag(STAR_DIALOG) as StarRateDialog?
        recreating = true
        preparePermissionsHandlers()
        // savedInstanceState is passed on so the attachment state can be restored with the
        // fragment.
        provideAttachmentViewModel(
            requireContext().applicationContext,
            savedInstanceState
        )
    }

    private fun provideAttachmentViewModel(
        applicationContext: Context,
        bundle: Bundle?
    ) {

        // One limit is shared by the video data source and the view model factory.
        val maxFileSize = getMaxFileSize(bundle)
        val filesDatasource = FilesDatasource(applicationContext)
        // Photos go to the Pictures directory as .jpg and videos to the Movies directory as .mp4,
        // both named with the same theme mask. Each "as String" cast throws if the theme value is
        // null.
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
                        imageDirectoryName = Utils.getStringFromTheme(
                            activity,
                            R.attr.ncchat_chat_image_directory_name
                        ) as String,
                        maskFileName = Utils.getStringFromTheme(activity, R.attr.ncchat_chat_mask_file_name)
                            as String,
                        fileSubFix = ".jpg",
                        internalDir = Environment.DIRECTORY_PICTURES
                    ),
                    AttachmentFileConfig(
                        imageDirectoryName = Utils.getStringFromTheme(
                            activity,
                            R.attr.ncchat_chat_video_directory_name
                        ) as String,
                        maskFileName = Utils.getStringFromTheme(activity, R.attr.ncchat_chat_mask_file_name)
                            as String,
                        fileSubFix = ".mp4",
                        internalDir = Environment.DIRECTORY_MOVIES
                    ),
                    maxFileSize,
                    this,
                    bundle
                )
            ).get(AttachmentViewModel::class.java)
    }

}
