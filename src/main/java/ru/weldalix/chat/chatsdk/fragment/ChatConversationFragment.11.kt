package ru.weldalix.chat.chatsdk.fragment

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.Pair
import ru.weldalix.chat.chatsdk.audiorecord.VoiceMessagesRecordListener
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ExtraInfo
import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField
import ru.weldalix.chat.chatsdk.controller.NewEventsData
import ru.weldalix.chat.chatsdk.fragment.dialog.StarRateDialog
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationAdapter
import ru.weldalix.chat.chatsdk.ui.view.ScrollToBottomButton

class ChatConversationFragment : BaseChatFragment(), VoiceMessagesRecordListener {

    private var lastStarsRating = 0

    internal lateinit var messagesList: RecyclerView
    private lateinit var messagesListLayoutManager: LinearLayoutManager

    private var questionnaireDialog: QuestionnaireDialog? = null
    private var starRateDialog: StarRateDialog? = null
    private var saveHistoryDialog: SaveChatHistoryDialog? = null

    private lateinit var config: Config

    private var areMessagesGroupedByDate = false

    private var scrollToBottom: ScrollToBottomButton? = null

    companion object {
        private const val CONFIG_EXTRA = "CONFIG_EXTRA"
        private const val TAG_STAR_DIALOG = "STAR_DIALOG"
        private const val TAG_QUESTIONNAIRE_DIALOG = "QUESTIONNAIRE_DIALOG"
        private const val TAG_SAVE_HISTORY_DIALOG = "SAVE_HISTORY_DIALOG"
        private const val MAX_STARS = 5
        private const val DEFAULT_RATING = 0

        /**
         * Config travels in the arguments bundle, so a recreated fragment can read it back.
         */
        fun newInstance(config: Config): ChatConversationFragment {
            val fragment = ChatConversationFragment()
            val args = Bundle()
            args.putParcelable(CONFIG_EXTRA, config)
            fragment.arguments = args
            return fragment
        }
    }

    private fun onNewEvents(newEventsData: NewEventsData) {
        chatController?.let {
            (messagesList.adapter as? ConversationAdapter)?.apply {

                showChatEvents(it.chatEvents)
                // Inline prechat is re-synced only when this batch carries history events.
                when (newEventsData.historyEventsQuantity != 0) {
                    true -> syncInlinePrechat()
                }
                val childCount = messagesListLayoutManager.childCount
                // Requests more history when the last visible position + 1 equals the attached
                // child count (e.g. 8 children, last visible position 7) and the controller
                // reports more history.
                if (childCount == messagesListLayoutManager.findLastVisibleItemPosition() + 1 && it.isHasHistory) {
                    onLoadHistoryButtonClicked()
                }
            }
        }
    }

    private fun scrollToBottom(needToShowFixedDateDivider: Boolean = false) {
        // Posted so the scroll runs after the list has laid out the events just shown.
        messagesList.post {
            (messagesList.adapter as? ConversationAdapter)?.let {
                messagesList.smoothScrollToPosition(it.itemCount - 1)
            }
            shouldShowScrollToBottomListener.forceSetVisible(false)
            shouldShowScrollToBottomListener.freezeOnScrollListenerUntilScrollEnds()
            // The date divider listener stays active only when the caller asks for the fixed
            // divider to show.
            if (areMessagesGroupedByDate && !needToShowFixedDateDivider) {
                getFixedDateDividerScrollListener().freezeOnScrollListenerUntilScrollEnds()
            }
        }
    }

    private fun onRouteToOperatorClicked() {
        chatController?.routeToOperator()
    }

    fun showRateDialog() {
        // Without an activity the dialog cannot be shown.
        if (activity == null) return
        chatController?.showcase?.let {
            onOverlapVoiceHelperView()
            chatController?.setShowRateDialog(true)
            // Created once and reused, so the rate text from the first showcase is kept.
            if (starRateDialog == null) {
                starRateDialog = StarRateDialog.get(MAX_STARS, DEFAULT_RATING, it.rateText)
            }

            starRateDialog?.run {
                // Checks both flags so a repeated call does not show the same dialog twice, but
                // the listener below is still set on every call.
                if (!isAdded && !isShowing) {
                    setRating(lastStarsRating)
                    show(parentFragmentManager, TAG_STAR_DIALOG)
                }

                setStarDialogListener(object : StarRateDialog.StarDialogListener {
                    override fun onSelect(stars: Int) {
                        // Kept so a reopened dialog starts at the last tapped rating.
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

    fun showQuestionnaireDialog(questionnaireAttributes: Pair<List<ChatInitField>, ExtraInfo?>?) {
        if (activity == null) return
        chatController?.let {
            // Built once, so later calls keep the first attributes and ids.
            if (questionnaireDialog == null) {
                // Dismissing the questionnaire also dismisses the star dialog.
                questionnaireDialog = QuestionnaireDialog.newInstance(
                    it.showcaseId,
                    it.conversationId,
                    config,
                    questionnaireAttributes
                )
                    .also { it.setOnDismissAction { starRateDialog?.dismiss() } }
            }
            questionnaireDialog?.show(
                parentFragmentManager,
                TAG_QUESTIONNAIRE_DIALOG
            )
        }
    }

    fun showSaveChatHistoryDialog() {
        if (activity == null) return
        chatController?.let {

            // Nothing is shown until the showcase is available.
            it.showcase ?: return
            if (saveHistoryDialog == null) {
                saveHistoryDialog = SaveChatHistoryDialog.newInstance(
                    it.showcaseId,
                    config,
                    it.email,
                    it.connectionStatus
                )
            }
            saveHistoryDialog?.show(parentFragmentManager, TAG_SAVE_HISTORY_DIALOG)
        }
    }

    fun hideRatingDialog() {
        starRateDialog?.dismiss()
    }
}
