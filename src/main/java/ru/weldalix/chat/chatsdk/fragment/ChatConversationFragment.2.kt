package ru.weldalix.chat.chatsdk.fragment

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.audiorecord.VoiceMessagesRecordListener
import ru.weldalix.chat.chatsdk.controller.InputController
import ru.weldalix.chat.chatsdk.datasources.attachments.AttachmentResult
import ru.weldalix.chat.chatsdk.datasources.messages.cache.MessagesCacheDataSource
import ru.weldalix.chat.chatsdk.model.AttachmentType
import ru.weldalix.chat.chatsdk.model.ExtraFileSize
import ru.weldalix.chat.chatsdk.model.HardwareCameraProblem
import ru.weldalix.chat.chatsdk.model.NoPermissions
import ru.weldalix.chat.chatsdk.model.OpenFileError
import ru.weldalix.chat.chatsdk.model.UnknownError
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationAdapter
import ru.weldalix.chat.chatsdk.ui.view.FixedDateDivider
import ru.weldalix.chat.chatsdk.util.FragmentPermissionsHandler

class ChatConversationFragment :
    BaseChatFragment(), VoiceMessagesRecordListener {

    companion object {
        private val TAG = ChatConversationFragment::class.java.canonicalName
    }

    private var areMessagesGroupedByDate: Boolean = false

    private lateinit var messagesList: RecyclerView
    private lateinit var chatConversationViewModel: ChatConversationViewModel
    private lateinit var attachmentViewModel: AttachmentViewModel
    private lateinit var fixedDateDivider: FixedDateDivider

    private lateinit var photoCameraPermissionsHandler: FragmentPermissionsHandler
    private lateinit var videoCameraPermissionsHandler: FragmentPermissionsHandler
    private lateinit var readExternalStoragePermissionsHandler: FragmentPermissionsHandler

    private var inputController: InputController? = null
    private var attachmentObserveJob: Job? = null

    private fun observeAttachmentViewModel() {
        // Cancel any earlier collection first, so repeated calls keep one subscriber and each
        // attachment result is handled once.
        attachmentObserveJob?.cancel()

        // Collection is bound to lifecycleScope, so it also stops when that scope ends.
        attachmentObserveJob = attachmentViewModel.observeAttachmentFlow()
            .onEach { attachmentResult ->
                if (attachmentResult is AttachmentResult.Success) {
                    // With no input controller the chosen file is dropped.
                    inputController?.selectFile(attachmentResult.fileInfo)
                } else if (attachmentResult is AttachmentResult.Failed) {
                    when (val reason = attachmentResult.reason) {
                        UnknownError -> {
                            showToast(getString(R.string.nchat_cant_choose_file))
                        }
                        is NoPermissions -> when (reason.attachmentType) {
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
                            // The fragment may already be detached when a result arrives; the size
                            // error is then dropped without a message.
                            val context = context ?: return@onEach
                            showExtraFileSizeError(context, reason.maxFileSize)
                        }
                    }
                }
            }.launchIn(lifecycleScope)
    }

    /**
     * The controller's limit wins unless it is null or -1, then the bundle's value is used, else
     * -1. Bundle.getLong returns 0 when the key is absent, so a bundle without the key yields 0,
     * not -1.
     */
    private fun getMaxFileSize(bundle: Bundle?): Long {
        val controllerMaxFileSize = chatController?.getMaxFileSize()
        // -1 marks a size that is not set
        return when {
            controllerMaxFileSize != null && controllerMaxFileSize != -1L -> {
                controllerMaxFileSize
            }
            bundle != null -> {
                bundle.getLong("attachment_max_file_size")
            }
            else -> -1L
        }
    }

    private fun setupViewModelObservers() {
        // Errors are shown through the controller with false as the second argument.
        chatConversationViewModel.observeChatErrors()
            .onEach { error ->
                chatController?.showErrorMessage(error, false)
            }.launchIn(lifecycleScope)

        chatConversationViewModel.observeSendMessageByMessageButton()
            .onEach { (text, data) ->
                inputController?.onButtonClick(text, data)
            }.launchIn(lifecycleScope)

        chatConversationViewModel.observeRedirectByMessageButton()
            .onEach { link ->
                redirectByLink(link)
            }.launchIn(lifecycleScope)

        chatConversationViewModel.onHistoryLoaded { offset, events ->
            chatController?.addToHistory(offset, events)
        }

        chatConversationViewModel.setOnRequestError { response, throwable ->
            chatController?.run {
                val error = getMessageFromErrorResponse(response, throwable)
                showErrorMessage(error, false)
            }
        }

        // Without a controller the view model gets a new, empty cache that is not shared with
        // anything else.
        chatConversationViewModel.setMessageCache(
            chatController?.messagesCacheDataSource
                ?: MessagesCacheDataSource()
        )

        // Divider and visibility updates are collected only when grouping by date is on.
        if (areMessagesGroupedByDate) {
            chatConversationViewModel.observeFixedDateDividerUpdates()
                .onEach { dateTime ->
                    fixedDateDivider.updateDate(dateTime)
                }.launchIn(lifecycleScope)

            chatConversationViewModel.observeEventVisibilityStateChanges()
                .onEach { state ->
                    if (messagesList.adapter !is ConversationAdapter) return@onEach
                    // Posting defers the adapter change to the view's message queue instead of
                    // applying it inside the flow emission.
                    messagesList.post {
                        (messagesList.adapter as ConversationAdapter).changeChatEventVisibility(
                            state.index,
                            state.isVisibleInHistory
                        )
                    }
                }.launchIn(lifecycleScope)
        }
    }
}
