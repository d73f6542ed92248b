package ru.weldalix.chat.chatsdk.fragment

import android.Manifest
import android.content.Intent
import android.provider.Settings
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.audiorecord.VoiceMessagesRecordListener
import ru.weldalix.chat.chatsdk.chatapi.config.RetrofitConfig
import ru.weldalix.chat.chatsdk.controller.InputController
import ru.weldalix.chat.chatsdk.fragment.chathelpers.ChatItemAnimator
import ru.weldalix.chat.chatsdk.fragment.dialog.LocationDialog
import ru.weldalix.chat.chatsdk.ui.ChatMenu
import ru.weldalix.chat.chatsdk.ui.ConnectionStateView
import ru.weldalix.chat.chatsdk.ui.FileUploadView
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationLayoutManager
import ru.weldalix.chat.chatsdk.ui.inputview.InputView
import ru.weldalix.chat.chatsdk.ui.inputview.InputViewWithVoiceMessages
import ru.weldalix.chat.chatsdk.ui.suggestion.SuggestionsAdapter
import ru.weldalix.chat.chatsdk.ui.view.FixedDateDivider
import ru.weldalix.chat.chatsdk.ui.view.ScrollToBottomButton
import ru.weldalix.chat.chatsdk.util.FragmentPermissionsHandler
import ru.weldalix.chat.chatsdk.util.Utils
import ru.weldalix.chat.chatsdk.util.ext.trySetMovementMethod

internal class ChatConversationFragment : BaseChatFragment(), VoiceMessagesRecordListener {

    private lateinit var photoCameraPermissionsHandler: FragmentPermissionsHandler
    private lateinit var videoCameraPermissionsHandler: FragmentPermissionsHandler
    private lateinit var readExternalStoragePermissionsHandler: FragmentPermissionsHandler

    private lateinit var chatConversationViewModel: ChatConversationViewModel
    private lateinit var attachmentViewModel: AttachmentViewModel

    private var areMessagesGroupedByDate = false

    internal lateinit var messagesList: RecyclerView

    private lateinit var messagesListLayoutManager: LinearLayoutManager

    private lateinit var chatDialogLayout: ConstraintLayout
    private lateinit var inputLayoutsCardView: CardView
    private lateinit var inputHolder: FrameLayout
    private lateinit var inlineWelcomeView: View
    private lateinit var inlineWelcomeTextView: TextView
    private lateinit var inputView: InputView
    private var inputController: InputController? = null
    private lateinit var chatMenu: ChatMenu
    private lateinit var suggestionsList: RecyclerView
    private lateinit var suggestionsAdapter: SuggestionsAdapter
    private lateinit var scrollToBottom: ScrollToBottomButton
    private lateinit var showcaseBlockedErrorView: ViewGroup
    private lateinit var showcaseBlockedErrorText: TextView
    private lateinit var connectionStateView: ConnectionStateView
    private lateinit var fixedDateDivider: FixedDateDivider
    private lateinit var routeToOperatorButton: Button
    private lateinit var fileUploadView: FileUploadView

    private fun initViews(view: View) {
        // Returning here leaves every lateinit view field unset, so any later read of them throws
        // UninitializedPropertyAccessException.
        if (context == null) return
        chatDialogLayout = findViewById(R.id.chat_dialog_layout)
        fileUploadView = findViewById<FileUploadView>(R.id.file_upload_view).apply {
            setRemoveAttachClickListener {
                onRemoveAttachClick(it)
            }
        }
        routeToOperatorButton = findViewById<Button>(R.id.route_to_operator).apply {
            setOnClickListener {
                onRouteToOperatorClick(it)
            }
        }
        connectionStateView = findViewById(R.id.connection_state)
        inlineWelcomeView = findViewById(R.id.inline_welcome_view)
        inlineWelcomeTextView = inlineWelcomeView.findViewById<TextView>(R.id.welcome_text).apply {
            trySetMovementMethod(LinkMovementMethod.getInstance())
        }
        scrollToBottom = findViewById<ScrollToBottomButton>(R.id.scroll_to_bottom).apply {
            setOnClickListener {
                onScrollToBottomClick(it)
            }
        }
        // The scroll-to-bottom button starts hidden.
        shouldShowScrollToBottomListener.shouldShow(false)

        showcaseBlockedErrorView = findViewById(R.id.showcase_blocked_error_layout)
        showcaseBlockedErrorText = findViewById(R.id.common_showcase_blocked_text)
        inputLayoutsCardView= findViewById(R.id.input_layouts)

        suggestionsList = findViewById<RecyclerView>(R.id.suggestions).apply {

            // With no item animator, suggestion updates redraw at once instead of animating.
            itemAnimator = null
            suggestionsAdapter = SuggestionsAdapter()
            adapter = suggestionsAdapter
        }
        messagesList = findViewById<RecyclerView>(R.id.messages_list).apply {
            messagesListLayoutManager = ConversationLayoutManager(view.context, this).apply {
                // Stacking from the end keeps a short conversation pinned to the bottom edge, as a
                // chat expects, instead of starting at the top.
                stackFromEnd = true
            }
            layoutManager = messagesListLayoutManager
            itemAnimator = ChatItemAnimator()
        }
        inputHolder = findViewById(R.id.input_view_holder)
        chatMenu = findViewById(R.id.chat_menu)
        // fixedDateDivider is bound only when messages are grouped by date; with the flag false it
        // stays uninitialized, and touching it throws.
        if (areMessagesGroupedByDate) {
            fixedDateDivider = findViewById<FixedDateDivider>(R.id.fixed_date_divider).apply {
                setOnHideFinishListener { chatConversationViewModel.onFixedDateDividerHide() }
            }
        }
        val inputViewContext = requireContext()
        // Picasso uses the OkHttp client from RetrofitConfig, so images load with the same client
        // setup as the chat API calls.
        val picasso = Picasso.Builder(requireContext())
                .downloader(
                        OkHttp3Downloader(RetrofitConfig.getClient(requireContext()))
                )
                .build()

        inputView = inflateInputView(inputViewContext, picasso).apply {
            setScrollToBottomCallback { scrollToBottom() }
            setOnSendButtonClickListener {
                // With no inputController nothing is sent, but the reply view is still hidden
                // below.
                inputController?.run {
                    // replyId is passed so the message goes out as a reply when one is selected.
                    sendMessage(null, currentText, false, null, false, replyId, false, null, null)
                    chatController?.stopVisitorTyping()
                }
                hideReplyView()
            }
            setOnTextChangeListener { text ->
                inputController?.run {
                    currentText = text
                    chatController?.startVisitorTyping()
                }
            }
            setAttachClickListener {
                onAttachClick(view, it)
            }
            // Only the voice-capable input view takes a record listener; this fragment is that
            // listener.
            if (this is InputViewWithVoiceMessages) {
                setRecordListener(this@ChatConversationFragment)
            }

            setInputPlaceholder(chatController?.placeholderMessage)

            chatController?.run {
                // The observer runs in the fragment's lifecycleScope, so it is cancelled when the
                // fragment is destroyed, not when its view is.
                setupShowcaseBlockedObserver(lifecycleScope, ShowcaseBlockedObserverCallback(this))
            }

            setOnCancelReplyClickListener {
                // Clearing replyId means the next send is no longer a reply.
                inputController?.run { replyId = null }
                hideReplyView()
            }
            setOnReplyContentClickListener {
                if (inputController?.replyId != null) {
                    chatController?.run {
                        chatConversationViewModel.getReplyMessageFromId(showcaseId, inputController!!.replyId, chatApi)?.let {
                            val position = chatEvents.indexOf(it)
                            // indexOf gives -1 when the replied-to message is not among the loaded
                            // events; then the list does not scroll.
                            if (position != -1) {
                                messagesList.scrollToPosition(position)
                            }
                        }
                    }
                }
            }
        }

        chatMenu.setMenuItemPhotoClickListener {
            context?.let {
                // Photo capture needs both CAMERA and WRITE_EXTERNAL_STORAGE; if either is missing
                // the handler asks for permissions instead.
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
                // The menu closes whether the photo was requested or permissions were asked for.
                inputController?.showChatMenu = false
            }
        }
        chatMenu.setMenuItemVideoClickListener {
            context?.let {
                // Video uses the same two permissions as photo.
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
        chatMenu.setMenuItemDocumentClickListener {
            context?.let {
                // Documents need only READ_EXTERNAL_STORAGE.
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
                // Comparing with true treats a null inputController the same as location being
                // off, so the dialog is shown.
                if (inputController?.isLocationEnabled(requireContext()) != true) {
                    val locationDialog = LocationDialog()
                    // Registering a result listener under the same key replaces the one set on an
                    // earlier tap.
                    locationDialog.show(childFragmentManager, null)
                    // Action 0 from the location dialog opens the system location settings
                    childFragmentManager.setFragmentResultListener("requestKey", this) { _, result ->
                        when (result.getInt("actionKey")) {
                            0 ->
                                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }
                    }
                } else {
                    // Location is on, so permissions are checked and the location is sent.
                    getPermissionsAndSendLocation()
                }
                inputController?.showChatMenu = false
            }
        }
        // Dismissing the menu without a choice only closes it.
        chatMenu.setMenuCancelListener {
            inputController?.showChatMenu = false
        }
    }

}
