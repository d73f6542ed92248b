package ru.weldalix.chat.chatsdk.fragment

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.audiorecord.VoiceMessagesRecordListener
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecordsStorage
import ru.weldalix.chat.chatsdk.audioplayer.MediaSourceFactory
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.controller.InputController
import ru.weldalix.chat.chatsdk.controller.UIChangeType
import ru.weldalix.chat.chatsdk.controller.file.FileController
import ru.weldalix.chat.chatsdk.model.errors.RecognitionError
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.ui.ChatMenu
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationAdapter
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationListItemWrapper
import ru.weldalix.chat.chatsdk.ui.inputview.InputView
import ru.weldalix.chat.chatsdk.ui.inputview.InputViewWithVoiceHelper
import ru.weldalix.chat.chatsdk.ui.inputview.InputViewWithVoiceMessages
import ru.weldalix.chat.chatsdk.ui.presentation.audioplayer.list.PlayListItemRecordLoaderFactory
import ru.weldalix.chat.chatsdk.ui.view.ScrollToBottomButton
import ru.weldalix.chat.chatsdk.util.FragmentPermissionsHandler
import ru.weldalix.chat.chatsdk.util.Utils
import ru.weldalix.chat.chatsdk.viewmodels.VoiceHelperViewModel

class ChatConversationFragment
constructor() : BaseChatFragment(), VoiceMessagesRecordListener {
    companion object {
        fun newInstance(config: Config) =
                ChatConversationFragment().apply {
                    // Config is stored in the arguments Bundle, which Android restores when it
                    // recreates the fragment.
                    arguments = Bundle().apply { putParcelable("CONFIG_EXTRA", config) }
                }
    }

    internal var inputController: InputController? = null

    internal lateinit var messagesList: RecyclerView

    internal var inputView: InputView? = null

    private var voiceHelperViewModel: VoiceHelperViewModel? = null

    internal lateinit var chatConversationViewModel: ChatConversationViewModel

    private lateinit var config: Config

    private lateinit var inputLayoutsCardView: CardView

    private lateinit var inputHolder: FrameLayout

    private lateinit var chatMenu: ChatMenu

    private lateinit var geoPermissionsHandler: FragmentPermissionsHandler

    private var recreating: Boolean = false

    private var scrollToBottom: ScrollToBottomButton? = null

    private fun inflateInputView(context: Context, picasso: Picasso): InputView {
        val inputType = chatConversationViewModel.getRecordAvailableTypeByTheme(context)
        val inputView =
            if (inputType is RecordAvailableType.VoiceMessages) {
                InputViewWithVoiceMessages(context, picasso, config)
            } else if (inputType is RecordAvailableType.VoiceHelper) {
                InputViewWithVoiceHelper(context, picasso, config).apply {
                    // The view model is created once and reused whenever the input view is
                    // inflated again.
                    if (voiceHelperViewModel == null) {
                        voiceHelperViewModel = VoiceHelperViewModel(
                            requireActivity().application,
                            this@ChatConversationFragment
                        )
                    }
                    initViewModel(checkNotNull(voiceHelperViewModel),
                        lifecycleScope,
                        { recognizeResults -> inputController?.apply { sendMessage(null, recognizeResults,
                            false, null, true, replyId, false, null, null) } },
                        { recognitionError -> chatController?.showErrorMessage(
                            RecognitionError(recognitionError.message), false) }
                    )
                    viewModel?.observeVoiceHelperShowingState()
                        ?.onEach {
                            chatController?.onVoiceHelperShowStateChange(it)
                            // Showing the voice helper hides any pending reply preview.
                            if (it)
                                this@ChatConversationFragment.inputView?.hideReplyView()
                        }
                        ?.launchIn(lifecycleScope)
                    // Only the voice helper variant drops the card shadow.
                    inputLayoutsCardView.cardElevation = 0f
                }
            } else {
                InputView(context, picasso, config)
            }
        inputView.elevation = Utils.dp2px(context.resources, 2f)
        inputView.id = ViewCompat.generateViewId()
        inputHolder.addView(inputView)
        return inputView
    }

    private fun getPermissionsAndSendLocation() {
        // Both fine and coarse location must be granted. If either is missing, or the fragment is
        // detached, permissions are requested instead of sending.
        if (context != null
            && Utils.isPermissionGranted(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            && Utils.isPermissionGranted(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            sendLocation()
        } else {
            geoPermissionsHandler.requirePermissions()
        }
    }

    private fun createPlayListItemRecordLoaderFactory(
        appContext: Context,
        fileController: FileController
    ) = PlayListItemRecordLoaderFactory(
        appContext,
        chatConversationViewModel.voiceRecordsStorage as VoiceRecordsStorage,
        fileController,
        MediaSourceFactory(appContext)
    )

    private fun onSyncUIOnResume() {
        chatController.let { currentController ->
            if (currentController == null || currentController.showcase == null || inputController == null)
                return

            val decision: Boolean = currentController.isAuthDataChanged

            if (decision) {
                // swapAdapter with true recycles views bound before the auth change, so no stale
                // rows are reused. The flag is cleared before the full resync.
                messagesList.swapAdapter(conversationAdapter, true)
                currentController.isAuthDataChanged = false
                syncUI(UIChangeType.ALL)
                onInputFormChanged()
            } else {
                inputView?.setInputPlaceholder(currentController.placeholderMessage)
                if (messagesList.adapter == null)
                    messagesList.adapter = conversationAdapter
                // A recreated fragment has fresh views, so it needs a full sync. A plain resume
                // only refreshes the placeholder and input form.
                if (recreating) {
                    syncUI(UIChangeType.ALL)
                }
                onInputFormChanged()
            }
        }
    }

    private fun onMessageShown() {
        val chatController = chatController
        if (chatController == null)
            return
        // Deferred with post so visible positions are read after the pending layout pass has
        // placed the newly shown item.
        messagesList.post {
            val lmn = messagesList.layoutManager as LinearLayoutManager?
            val ad = messagesList.adapter as ConversationAdapter?
            if (lmn == null || ad == null)
                return@post
            // findLastCompletelyVisibleItemPosition returns -1 when no item is fully visible. The
            // loop below is then skipped and nothing is marked read.
            var position = lmn.findLastCompletelyVisibleItemPosition()
            val currentList = ad.currentList
            // Clamp in case the adapter list has shrunk since layout. For example, with position 7
            // and a list of 5 items, the scan starts at index 4.
            if (position >= currentList.size)
                position = currentList.size - 1
            var chatEvent: ChatEvent? = null
            // Walk back to the nearest ChatEvent row, skipping other wrapper types. For example,
            // if rows 4 and 3 are not events, row 2 is marked read.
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

    private fun onAuthDataForcedChange() {
        val currentController = chatController
        if (currentController == null || currentController.showcase == null || inputController == null)
            return
        // The forced change is handled here, so the flag is cleared to keep onSyncUIOnResume from
        // swapping the adapter a second time.
        currentController.isAuthDataChanged = false
        if (messagesList.adapter == null)
            messagesList.adapter = conversationAdapter
        else
            messagesList.adapter!!.notifyDataSetChanged()
        syncUI(UIChangeType.ALL)
        onInputFormChanged()
        setListeners()
    }
}
