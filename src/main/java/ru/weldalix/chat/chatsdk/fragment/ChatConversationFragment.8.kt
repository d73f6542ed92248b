package ru.weldalix.chat.chatsdk.fragment

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.activity.ImageViewerActivity
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemManager
import ru.weldalix.chat.chatsdk.audiorecord.VoiceMessagesRecordListener
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection
import ru.weldalix.chat.chatsdk.controller.InputController
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationAdapter
import ru.weldalix.chat.chatsdk.ui.inputview.InputView
import ru.weldalix.chat.chatsdk.util.Utils

class ChatConversationFragment : BaseChatFragment(), VoiceMessagesRecordListener {

    companion object {
        private val TAG = ChatConversationFragment::class.java.canonicalName
    }

    private lateinit var chatConversationViewModel: ChatConversationViewModel

    private var inputController: InputController? = null

    private var inputView: InputView? = null

    private lateinit var playListItemManager: PlayListItemManager

    // Keeps the list scrolled to the newest message when items are appended at the end
    private val bottomScroller = object : RecyclerView.AdapterDataObserver() {
        // Only inserts that reach the last position are handled, so earlier inserts such as
        // prepended history leave the scroll position alone.
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            // This shadows the parameter: it is the adapter's total count, not the number just
            // inserted.
            val itemCount = recyclerView.adapter?.itemCount

            if (itemCount == null || itemCount < 1) return

            val positionByLastElement = itemCount - 1
            // A list of one item (last index 0) is never scrolled. For 10 items the last index is
            // 9, and an insert starting at 4 is ignored.
            if (positionByLastElement < 1 || positionStart < positionByLastElement) return

            // The list must use a LinearLayoutManager, or this cast throws.
            val lm = recyclerView.layoutManager as LinearLayoutManager
            val lastPosition = lm.findLastCompletelyVisibleItemPosition()

            // A value of -1 means no item is fully visible. With 10 items and item 7 the last
            // fully visible, the list scrolls to 9.
            if (lastPosition == -1 || lastPosition < positionByLastElement) {
                recyclerView.scrollToPosition(positionByLastElement)
            }
        }
    }

    // Builds the adapter for the current showcase; null when there is no controller or showcase
    private fun getConversationAdapter(): ConversationAdapter? {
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
                                // A listener is attached and the dialog shown only when the view
                                // model returns a dialog.
                                setMenuButtonClickedListener(
                                    ConversationMessageContextMenuButtonClickedListener(
                                        chatEvent,
                                        this@run,
                                        this@ChatConversationFragment
                                    )
                                )
                            }?.show(parentFragmentManager, "MESSAGE_CONTEXT_MENU_DIALOG")
                    },
                    { replyRequest -> chatConversationViewModel.getReplyMessageFromId(showcaseId, replyRequest.eventId, chatApi) },
                    ConversationAdapterReplyRequestHandler(this, this@ChatConversationFragment)
                ).apply {
                    // The observer is registered before the first events are shown, so inserts
                    // made by showChatEvents can reach bottomScroller.
                    registerAdapterDataObserver(bottomScroller)
                    showChatEvents(chatEvents)
                    buttonListener = { messageId, buttonLabel, buttonValue, url ->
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
                    replyListener = { chatEvent ->
                        chatController?.let {
                            // The operator label is used only when an operator account exists and
                            // the event goes to the visitor. Otherwise the user label is used.
                            val replyOperatorName = if (it.operatorAccount != null && chatEvent.direction == ChatDialogEventDirection.TO_VISITOR) {
                                it.operatorAccount?.showName
                                    ?: getString(R.string.nchat_reply_operator_default_name)
                            } else {
                                getString(R.string.nchat_reply_user_default_name)
                            }
                            // The reply id is stored in the input before the reply preview is
                            // shown.
                            inputController?.setReplyId(chatEvent.id)
                            inputView?.showReplyView(replyOperatorName, chatEvent)
                        }
                    }
                    onHistoryButtonClickListener = View.OnClickListener { onLoadHistoryButtonClicked() }
                    messageShownListener = ConversationAdapter.MessageShownListener { onMessageShown() }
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
        // Any failure, such as no app handling the URI, is logged instead of crashing the
        // fragment.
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

}
