package ru.weldalix.chat.chatsdk.fragment

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.AdapterDataObserver
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.audiorecord.VoiceMessagesRecordListener
import ru.weldalix.chat.chatsdk.controller.InputController
import ru.weldalix.chat.chatsdk.controller.WebSocketController.WebSocketState
import ru.weldalix.chat.chatsdk.model.errors.ChatError
import ru.weldalix.chat.chatsdk.model.errors.ConnectionError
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
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationListItemWrapper
import ru.weldalix.chat.chatsdk.ui.conversation.binder.HtmlHelper
import ru.weldalix.chat.chatsdk.ui.inputview.InputView
import ru.weldalix.chat.chatsdk.ui.inputview.InputViewWithVoiceHelper
import ru.weldalix.chat.chatsdk.util.Utils

class ChatConversationFragment : BaseChatFragment(), VoiceMessagesRecordListener {

    var inputController: InputController? = null
    lateinit var messagesList: RecyclerView
    var inputView: InputView? = null // Вью ввода сообщений.

    // views
    private lateinit var chatDialogLayout: ConstraintLayout
    private lateinit var chatMenu: ChatMenu
    private lateinit var suggestionsList: RecyclerView
    private lateinit var connectionStateView: ConnectionStateView
    private lateinit var routeToOperatorButton: Button
    private lateinit var fileUploadView: FileUploadView
    private lateinit var inlineWelcomeView: View
    private lateinit var inlineWelcomeTextView: TextView
    private lateinit var showcaseBlockedErrorView: ViewGroup
    private lateinit var showcaseBlockedErrorText: TextView

    /**
     * Writes -1 when there is no controller, so a restored value of -1 means no known size limit
     * was saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong(EXTRA_ATTACHMENT_MAX_FILE_SIZE, chatController?.maxFileSize ?: -1L)
    }

    private fun removeAttachFile() {
        // Passing null clears the selected attachment.
        inputController?.selectFile(null)
    }

    private fun showExtraFileSizeError(context: Context, maxFileSize: Long) {
        val format = getString(R.string.nchat_max_upload_size)
        // Inserts the size limit, as a human-readable byte count, into the localized format
        // string.
        val nchatMaxUploadSize = String.format(format, Utils.humanReadableByteCount(maxFileSize, context.resources))
        showToast(nchatMaxUploadSize)
    }

    /**
     * Builds a one-shot observer: whatever the next adapter change is, it scrolls to the bottom
     * once and then unregisters itself. Each call registers a separate observer, so two
     * registrations before one change scroll twice.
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

    private fun showOfflineMode() {
        val adapter = messagesList.adapter as ConversationAdapter? ?: return
        adapter.offlineModeMessage = chatController?.offlineModeMessage
        if (adapter.isErrorAvailable) {
            // Registered only when the adapter will show an error row, so the list jumps to the
            // bottom once that row is applied.
            adapter.registerAdapterDataObserver(getSyncBottomScroller(adapter))
        }
    }

    private fun showVoiceHelperView(startRecognitionImmediately: Boolean) {
        // inputView is a mutable property and can't be smart-cast, hence the explicit cast.
        if (inputView is InputViewWithVoiceHelper) {
            val inputViewWithVoiceHelper = inputView as InputViewWithVoiceHelper
            inputViewWithVoiceHelper.showVoiceHelperFromOuterSource(startRecognitionImmediately)
            chatController?.onVoiceHelperShowedFromOuterSource()
        }
    }

    private fun onOverlapVoiceHelperView() {
        if (inputView is InputViewWithVoiceHelper) {
            (inputView as InputViewWithVoiceHelper).onOverlapVoiceHelper()
        }
    }

    private fun syncBlockedShowcase(showcaseBlockedType: ShowcaseBlockedType) {
        when (showcaseBlockedType) {
            is ShowcaseBlockedType.None -> hideBlockedShowcase()
            is ShowcaseBlockedType.Blocked -> {
                // A blocked showcase with no message of its own falls back to the default string
                // resource.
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

    private fun syncError() {
        val adapter = messagesList.adapter as ConversationAdapter? ?: return
        adapter.errorMessage = chatController?.errorMessage
        if (adapter.isErrorAvailable) {
            adapter.registerAdapterDataObserver(getSyncBottomScroller(adapter))
        }
    }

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

    private fun syncState() {
        chatController?.let {
            // ERROR adds a connection error only when no error is shown yet, so an existing
            // message is not replaced. CONNECTED and NONE remove the error only if it is a
            // ConnectionError, so other errors stay visible.
            when (it.state) {
                WebSocketState.ERROR -> {
                    if (it.errorMessage == null) {
                        val connectionError = ConnectionError(getString(R.string.nchat_connection_state_disconnected))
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
                    // NONE hides the state view but still sets it to CONNECTED, so it reads as
                    // connected if it is shown again.
                    connectionStateView.visibility = View.GONE
                    inputController?.setSocketConnecting(false)
                    if (it.errorMessage is ConnectionError) {
                        it.hideErrorMessage()
                    }
                    connectionStateView.setState(CONNECTED)
                }
            }

            // Runs after every state change, because the welcome and prechat views depend on chat
            // progress, not on the socket.
            syncInlinePrechat()
        }
    }

    private fun syncInlinePrechat() {
        val adapter = messagesList.adapter as ConversationAdapter? ?: return

        val controller = chatController
        controller?.let { chatController ->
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

    private fun onInputFormChanged() {
        // Posted to the UI thread because the views are changed here. If the fragment has no
        // activity, nothing is updated.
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
                        text = currentText
                        // Typing is blocked while the socket is still connecting.
                        setInputBlocked(isSocketConnecting || isInputBlocked)
                        // Only one attachment at a time: attaching is blocked while a file is
                        // already selected.
                        setAttachBlocked(isInputBlocked || isAttachBlocked || attachedFile != null)
                        handleInputViewAttachmentState(this, attachedFile)

                        if (chatMenuIsShow() && chatMenu.visibility != View.VISIBLE) {
                            chatMenu.showMenu()
                        }
                    }
                }
            }
        }
    }

    /**
     * While an attached file uploads, input is blocked. The attachment is marked selected only
     * after the upload has ended.
     */
    private fun handleInputViewAttachmentState(inputView: InputView, attachmentFile: FileInfo?) {
        val isUploading = inputController?.isUploading ?: false
        inputView.setInputBlocked(attachmentFile != null && isUploading)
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

    private fun refreshFakeEventInEventsList(guid: String) {
        (messagesList.adapter as ConversationAdapter?)?.apply {
            // Searches from the end and marks only the last item whose guid matches. Every list
            // item is expected to be a ConversationListItemWrapper, or the cast throws.
            for (i in currentList.size - 1 downTo 0) {
                val wrapper = currentList[i] as ConversationListItemWrapper
                val item = wrapper.item
                if (item is FakeEvent && guid == item.guid) {
                    item.setFailed(true)
                    notifyItemChanged(i)
                    break
                }
            }
        }
    }

    companion object {
        private const val EXTRA_ATTACHMENT_MAX_FILE_SIZE = "attachment_max_file_size"
    }
}
