package ru.weldalix.chat.chatsdk.fragment

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import ru.weldalix.chat.chatsdk.audiorecord.VoiceMessagesRecordListener
import ru.weldalix.chat.chatsdk.controller.AttachController
import ru.weldalix.chat.chatsdk.controller.InputController
import ru.weldalix.chat.chatsdk.controller.UIChangeType
import ru.weldalix.chat.chatsdk.fragment.chathelpers.FileUploadListener
import ru.weldalix.chat.chatsdk.model.VoiceHelperState
import ru.weldalix.chat.chatsdk.ui.FileUploadView
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationAdapter
import ru.weldalix.chat.chatsdk.ui.inputview.InputView
import ru.weldalix.chat.chatsdk.ui.suggestion.SuggestionsAdapter

class ChatConversationFragment : BaseChatFragment(), VoiceMessagesRecordListener {

    internal lateinit var messagesList: RecyclerView
    private lateinit var suggestionsList: RecyclerView
    private lateinit var fileUploadView: FileUploadView
    internal var inputView: InputView? = null

    private lateinit var suggestionsAdapter: SuggestionsAdapter

    internal var inputController: InputController? = null

    private fun setListeners() {
        // Nothing is wired unless both chatController and inputController are non-null when this
        // runs.
        chatController
            ?.let { chatController ->
                inputController?.let { c ->
                    c.setListener(object : AttachController.InputFormListener {
                        override fun onInputFormChanged() {
                            this@ChatConversationFragment.onInputFormChanged()
                        }
                    })

                    c.setSuggestionsListener { suggestions ->
                        suggestionsAdapter.setChatSuggestionList(suggestions)
                        // An empty suggestion list hides the strip entirely rather than leaving it
                        // visible and empty.
                        if (suggestions.isEmpty()) {
                            suggestionsList.visibility = View.GONE
                        } else {
                            suggestionsList.visibility = View.VISIBLE
                        }
                    }

                    // The reply id is read when the suggestion is tapped. The reply view is hidden
                    // after the send call.
                    suggestionsAdapter.setSuggestionClickListener { (_, _, text) ->
                        inputController?.let { controller ->
                            controller.sendMessage(null, text, false, null, false, controller.replyId, false, null, null)
                            inputView?.hideReplyView()
                        }
                    }

                    c.setSubmitFailedListener { showErrorMessage(it) }

                    c.setFileUploadListener(FileUploadListener(fileUploadView))
                    c.setMessageSendFailedListener { refreshFakeEventInEventsList(it) }

                    // These collectors run in the fragment's lifecycleScope, so they stop when the
                    // fragment's lifecycle is destroyed, not when clearListeners runs. Each call
                    // to setListeners starts another set.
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
                                showOfflineMode()
                            }
                        }
                        .launchIn(lifecycleScope)

                    // A null adapter skips the button, history and shown listeners. An adapter of
                    // another type throws ClassCastException.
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
                        }
                    }
                }
            }
    }

    private fun clearListeners() {
        inputController?.let {
            it.setListener(null)
            it.setSuggestionsListener(null)
            it.setSubmitFailedListener(null)
            it.setFileUploadListener(null)
        }
        chatController?.apply {
            setAuthDataForcedChangeListener(null)
            stopPlaybackOperatorVoiceMessage()
            clearVoiceHelperShowedFromOuterSource()
        }
        messagesList.clearOnScrollListeners()
        // The cast throws if the adapter is set but is not a ConversationAdapter.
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
     * Redisplays the controller's whole event list on any status change. Nothing happens if either
     * the controller or the adapter is missing.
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

    private fun syncUI(uiChangeType: UIChangeType) {
        when (uiChangeType) {
            UIChangeType.BUTTONS -> syncButtons()
            UIChangeType.STATE -> syncState()
            UIChangeType.ERROR -> syncError()
            UIChangeType.OFFLINE_MODE -> showOfflineMode()
            // ALL covers buttons, state and error but not offline mode, which comes only from
            // OFFLINE_MODE or the online flow.
            UIChangeType.ALL -> {
                syncButtons()
                syncState()
                syncError()
            }
            else -> { }
        }
    }
}
