/*
 * Drives a chat input form by holding the draft text and the blocked, hidden and uploading flags.
 * It turns each send into a placeholder message shown at once, plus a server request whose
 * handlers reset those flags. Before each send, chatShouldBeStarted decides whether a conversation
 * must be opened: if so the send goes through startConversationInteractor, guarded by
 * sendingPrechat so only one such request runs; otherwise it goes through messageSenderInteractor.
 * Files and voice records are uploaded with chatApi before their message is sent, and most senders
 * save isInputBlocked, set it true, then restore it on failure or clear it on success, calling
 * onFormChanged after changes. While autoResendFailedMessagesInteractor holds failed messages, new
 * non-silent text messages are queued behind them, and draft text longer than three characters
 * fetches suggestions that are cached per exact text.
 */
package ru.weldalix.chat.chatsdk.controller

import android.content.Context
import com.annimon.stream.function.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import retrofit2.Call
import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatFileUploadUriRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse
import ru.weldalix.chat.chatsdk.chatapi.model.ChatSuggestion
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile
import ru.weldalix.chat.chatsdk.fragment.chathelpers.LocationCallback
import ru.weldalix.chat.chatsdk.interactors.AutoResendFailedMessagesInteractor
import ru.weldalix.chat.chatsdk.interactors.IMessageSenderInteractor
import ru.weldalix.chat.chatsdk.interactors.IStartConversationInteractor
import ru.weldalix.chat.chatsdk.model.event.ChatFakeLocationMessage
import ru.weldalix.chat.chatsdk.model.event.ChatFakeMessage
import ru.weldalix.chat.chatsdk.model.event.ChatFakeMessageWithAttachment
import ru.weldalix.chat.chatsdk.model.event.ChatFakeMessageWithImage
import ru.weldalix.chat.chatsdk.model.event.ChatFakeRecord
import ru.weldalix.chat.chatsdk.model.event.FakeEvent
import ru.weldalix.chat.chatsdk.ui.FileInfo
import ru.weldalix.chat.chatsdk.util.ConnectionStatus
import ru.weldalix.chat.chatsdk.util.Utils

/**
 * Instances can only be created inside this module; attachedFile, isUploading,
 * submitFailedListener, locationProviderService and onFormChanged come from AttachController.
 */
class InputController internal constructor(
    appContext: Context,
    internal val chatController: ChatController,
    internal var chatApi: ChatApi,
    internal val startConversationInteractor: IStartConversationInteractor,
    internal val messageSenderInteractor: IMessageSenderInteractor,
    connectionStatus: ConnectionStatus
) : AttachController() {

    /**
     * Holds the application context of the Context passed in; uploads use its contentResolver.
     */
    private val appContext = appContext.applicationContext
    /**
     * Starts true, so attaching stays blocked until setInputBlocked, setAttachBlocked or the
     * offline flow sets it; after that it follows the flow's offline value.
     */
    var isAttachBlocked = true
        private set
    /**
     * Holds failed messages for resending; sendMessage checks containsMessagesForResend and queues
     * a new non-silent text message here instead of sending it while the queue is not empty.
     */
    internal val autoResendFailedMessagesInteractor = AutoResendFailedMessagesInteractor(
        SilentResendAction(this),
        AutoResendEventsCheck(this)
    )
    /**
     * Inside an initializer the name appContext means the constructor parameter, so this keeps the
     * Context as passed rather than the application context above; Utils.allowShowRecordMessage
     * reads it.
     */
    internal val context = appContext

    init {
        // Collected on a scope created here on Dispatchers.Default, so each offline change runs
        // setAttachBlocked and onFormChanged off the main thread; Kotlin runs this block before
        // the initializers of the properties declared below it.
        connectionStatus.isOffline()
            .onEach(offlineStatusHandler(this))
            .onEach(AutoResendCollector(this))
            .launchIn(CoroutineScope(Dispatchers.Default))
    }

    /**
     * Draft text of the input: cleared when a new message with no guid is sent, read by
     * sendMessage when no text is passed, and used by uploadFile as the file's caption.
     */
    var currentText: String? = null
        internal set
    /**
     * Receives suggestions for the draft, or an empty list when the draft has three characters or
     * fewer.
     */
    internal var suggestionsListener: Consumer<List<ChatSuggestion>>? = null
    /**
     * Backs both chatMenuIsShow() and showChatMenu.
     */
    private var chatMenuIsShow = false
    internal var messageSendFailedListener: ((guid: String) -> Unit)? = null
    /**
     * Senders save this value, set it to true while a request runs, then restore the saved value
     * on failure or set it to false on success.
     */
    var isInputBlocked = false
        internal set
    var isHidden = false
        private set
    var isSocketConnecting = false
        private set
    /**
     * Reply target passed with each send; a successful non-silent text send stores the replyId
     * that send used.
     */
    var replyId: Long? = null
    /**
     * Set by onButtonClick so a second button press is ignored; cleared by send and upload failure
     * handlers.
     */
    internal var isButtonsBlocked = false
    /**
     * True while a start-conversation request is in flight; each start path checks it first and
     * each start handler clears it.
     */
    internal var sendingPrechat = false
    /**
     * The suggestion request in flight, kept so getSuggestions can cancel it when the text
     * changes.
     */
    internal var lastSuggestionCall: Call<ChatVisitorWebResponse<List<ChatSuggestion>>>? = null
    /**
     * Suggestions keyed by the exact draft text, so "help" and "help " are separate entries.
     */
    internal val suggestionCache = HashMap<String, List<ChatSuggestion>>()

    /**
     * Stores whether the socket is connecting, then calls onFormChanged.
     */
    fun setSocketConnecting(socketConnecting: Boolean) {
        isSocketConnecting = socketConnecting
        onFormChanged()
    }

    /**
     * Works in two steps: uploadVoiceRecordFile uploads the record, and the callback below sends
     * it with sendVoiceMessage only when the chat is already running; when a conversation must be
     * started, the upload step sends the record itself.
     */
    fun submitVoiceRecord(
        recordFile: FileInfo,
        durationMillis: Int
    ) {
        uploadVoiceRecordFile(recordFile, durationMillis) { uploadedFile ->

            if (!chatController.isChatStarted) return@uploadVoiceRecordFile

            val voiceMessageGuid = Utils.guid()
            // This is the value the upload step just restored, so on failure the handler returns
            // the input to its state before the upload.
            val isBlockedInput = isInputBlocked
            isInputBlocked = true
            onFormChanged()

            val fakeMessage = ChatFakeRecord(
                voiceMessageGuid,
                recordFile.uri,
                durationMillis
            )
            fakeMessage.conversationId = chatController.conversationId

            // The placeholder record is shown only when Utils.allowShowRecordMessage allows it for
            // this context; the send goes ahead either way.
            if (Utils.allowShowRecordMessage(context)) {
                chatController.preMessageSubmitted(voiceMessageGuid, fakeMessage, null)
            }

            messageSenderInteractor.sendVoiceMessage(
                chatController.showcaseId,
                chatController.conversationId,
                replyId,
                uploadedFile.id,
                durationMillis.toLong(),
                VoiceRecordSuccessHandler(this, voiceMessageGuid, uploadedFile, fakeMessage),
                VoiceRecordFailureHandler(this, voiceMessageGuid, isBlockedInput)
            )

        }
    }

    /**
     * Blocks the input, uploads the record with its mime type, name and size, then either starts a
     * conversation with it or hands the uploaded file to onFileUploaded. Every path out resets
     * isUploading and isInputBlocked; the failure path also clears isButtonsBlocked and reports
     * the server message to submitFailedListener.
     */
    private fun uploadVoiceRecordFile(
        recordFile: FileInfo,
        durationMillis: Int,
        onFileUploaded: Consumer<ChatFile>
    ) {
        val isBlockedInput = isInputBlocked
        isInputBlocked = true
        onFormChanged()
        // Ids are read before the upload, so the file goes to the conversation that is current at
        // call time.
        val showcaseId = chatController.showcaseId
        val conversationId = chatController.conversationId
        isUploading = true
        chatApi.uploadFile(
            showcaseId,
            conversationId,
            ChatFileUploadUriRequest(
                appContext.contentResolver,
                recordFile.uri,
                FileUploadCallback(),
                MediaType.parse(recordFile.mimeType),
                recordFile.name, recordFile.size
            ),
            { chatFile ->
                val fileId = chatFile.id
                if (chatShouldBeStarted()) {
                    // Only one start-conversation request may be in flight. An upload that
                    // finishes while one is pending is dropped here, and the input is restored.
                    if (sendingPrechat) {
                        isUploading = false
                        isInputBlocked = isBlockedInput
                        onFormChanged()
                        return@uploadFile
                    }
                    sendingPrechat = true
                    // On this path submitVoiceRecord's callback is never reached, so the guid and
                    // placeholder are created here.
                    val voiceMessageGuid = Utils.guid()

                    val fakeMessage = ChatFakeRecord(
                        voiceMessageGuid,
                        recordFile.uri,
                        durationMillis
                    )
                    fakeMessage.conversationId = chatController.conversationId
                    if (Utils.allowShowRecordMessage(context)) {
                        chatController.preMessageSubmitted(voiceMessageGuid, fakeMessage, null)
                    }

                    // The start request carries the uploaded file's id and the duration in
                    // milliseconds as a Long.
                    startConversationInteractor.startChatWithVoiceMessage(
                        chatController.showcaseId,
                        voiceMessageGuid,
                        fileId,
                        durationMillis.toLong(),
                        replyId,
                        VoiceRecordUploadedCallback(
                            this,
                            voiceMessageGuid,
                            chatFile,
                            fakeMessage
                        ),
                        VoiceRecordUploadFailedCallback(this, isBlockedInput)
                    )

                } else {
                    isUploading = false
                    // The send that follows blocks the input again and restores this value on failure.
                    isInputBlocked = isBlockedInput
                    onFileUploaded.accept(chatFile)
                }
            }
        ) { response, _ ->
            submitFailedListener?.onFailed(
                chatController.getMessageFromErrorResponse(response, null)
            )

            isUploading = false
            isInputBlocked = isBlockedInput
            isButtonsBlocked = false
            onFormChanged()
        }
    }

    /**
     * Uploads the attached file with the trimmed draft as its caption, shows a placeholder as soon
     * as the upload succeeds, then sends it in a new or the current conversation. Returns at once
     * when nothing is attached.
     */
    private fun uploadFile() {
        val attachedFile = attachedFile ?: return

        // Trimming drops leading and trailing characters with codes up to 32, so a tab, spaces and
        // a newline around "hi" leave "hi"; a null draft becomes an empty caption.
        val message = currentText?.trim { it <= ' ' }.orEmpty()
        val isBlockedInput = isInputBlocked
        isInputBlocked = true
        onFormChanged()
        val showcaseId = chatController.showcaseId
        val conversationId = chatController.conversationId
        isUploading = true
        chatApi.uploadFile(
            showcaseId,
            conversationId,
            ChatFileUploadUriRequest(
                appContext.contentResolver,
                attachedFile.uri,
                FileUploadCallback()
            ),
            { chatFile ->
                val fileId = chatFile.id
                val fakeMessageGuid = Utils.guid()

                // The placeholder type follows chatFile.isImage as returned by the server.
                val fakeMessage = if (chatFile.isImage) {
                    ChatFakeMessageWithImage(message, fakeMessageGuid, chatFile)
                } else {
                    ChatFakeMessageWithAttachment(message, fakeMessageGuid, chatFile)
                }
                fakeMessage.conversationId = chatController.conversationId
                chatController.preMessageSubmitted(
                    fakeMessageGuid,
                    fakeMessage,
                    chatFile
                )
                if (chatShouldBeStarted()) {
                    // With a start-conversation request in flight the placeholder is shown as
                    // failed, and the attached file is kept for another send.
                    if (sendingPrechat) {
                        onMessageSendFailed(fakeMessageGuid)
                        isUploading = false
                        isInputBlocked = isBlockedInput
                        onFormChanged()
                        return@uploadFile
                    }
                    sendingPrechat = true

                    startConversationInteractor.startChatWithAttach(
                        chatController.showcaseId,
                        fakeMessageGuid,
                        message,
                        fileId,
                        replyId,
                        UploadSuccessHandler(this, fakeMessage, fakeMessageGuid, chatFile),
                        UploadFailureHandler(this, fakeMessageGuid, isBlockedInput)
                    )
                } else {
                    // Uses the showcase and conversation ids read before the upload, while the
                    // start path above reads them afresh from chatController.
                    messageSenderInteractor.sendAttach(
                        showcaseId,
                        conversationId,
                        replyId,
                        message,
                        fileId,
                        UploadFileSentCallback(this, chatFile, fakeMessageGuid),
                        UploadFileFailedCallback(this, fakeMessageGuid, isBlockedInput)
                    )
                }
            }
        ) { response, _ ->
            submitFailedListener?.onFailed(
                chatController.getMessageFromErrorResponse(response, null)
            )

            isUploading = false
            isInputBlocked = isBlockedInput
            isButtonsBlocked = false
            onFormChanged()
        }
    }

    /**
     * Sends the button's text and value as a button message with the current replyId, then blocks
     * further presses until a failure handler clears the flag. With a file attached, the text
     * becomes the file's caption instead.
     */
    fun onButtonClick(buttonText: String, buttonValue: String) {
        if (isButtonsBlocked) return

        sendMessage(null, buttonText, true, buttonValue, false, replyId)
        isButtonsBlocked = true
    }

    /**
     * Answers from the cache when it holds this text; otherwise starts a new request after
     * cancelling the previous one.
     */
    private fun getSuggestions(partly: String) {
        // Only the latest text keeps a request open, so an older call is cancelled here; a call
        // that is already cancelled stays in the field.
        lastSuggestionCall?.let {
            if (!it.isCanceled) {
                it.cancel()
                lastSuggestionCall = null
            }
        }
        // A cache hit answers at once and starts no request.
        val suggestions = suggestionCache[partly]
        if (suggestions != null) {
            suggestionsListener?.accept(suggestions)
            return
        }
        // Runs on Main so the listener is called on the UI thread; SuggestionRequest waits a
        // second before it asks the server.
        CoroutineScope(Dispatchers.Main).launch {
            SuggestionRequest(this@InputController, partly).fetch()
        }
    }

    /**
     * Returns as soon as the request is made; results come back through the handlers. A non-null
     * guid marks a resend: the draft is left alone and that id is reused.
     */
    fun sendMessage(
        guid: String? = null,
        text: String?,
        isButton: Boolean,
        buttonValue: String?,
        isVoiceRecognized: Boolean,
        replyId: Long?,
        silent: Boolean = false,
        onSuccess: (() -> Unit)? = null,
        onFailed: (() -> Unit)? = null
    ) {
        // With a file attached, the text becomes the caption and the upload path takes over; guid,
        // isButton, silent and the callbacks are not used then.
        if (attachedFile != null) {
            currentText = text
            uploadFile()
            return
        }

        // An explicit text wins over the draft; when both are null the text is empty.
        val messageText = text ?: currentText ?: ""
        val preparedText = messageText.trim { it <= ' ' }
        // Blank text sends nothing: the draft is cleared and neither onSuccess nor onFailed is
        // called.
        if (preparedText.isEmpty()) {
            currentText = ""
            onFormChanged()
            return
        }
        if (chatShouldBeStarted()) {
            // While a start-conversation request is in flight, the message stays in the draft.
            if (sendingPrechat) return
            // A new message with no guid clears the draft; a resend keeps it.
            if (guid == null) currentText = ""
            sendingPrechat = true
            val fakeMessageGuid = guid ?: Utils.guid()
            onFormChanged()
            // With silent true, no placeholder is created or submitted, and the queue check below
            // is skipped.
            val fakeMessage = if (silent) null else ChatFakeMessage(
                preparedText,
                fakeMessageGuid,
                replyId
            )
            fakeMessage?.conversationId = chatController.conversationId
            if (fakeMessage != null) {
                chatController.preMessageSubmitted(
                    fakeMessageGuid,
                    fakeMessage,
                    null
                )
            }
            // While older failed messages wait for resend, the new message joins the queue behind
            // them instead of starting the chat, and the start guard is released.
            if (autoResendFailedMessagesInteractor.containsMessagesForResend() && fakeMessage != null) {
                addFailedMessageToQueue(fakeMessage)
                onFormChanged()
                sendingPrechat = false
                return
            }
            // Recognized speech uses its own start call, whose handlers do not receive onSuccess
            // or onFailed.
            if (isVoiceRecognized) {
                val showcaseId = chatController.showcaseId

                startConversationInteractor.startChatWithVoiceHelperMessage(
                    showcaseId,
                    fakeMessageGuid,
                    preparedText,
                    replyId,
                    PrechatSuccessHandler(this, fakeMessageGuid),
                    PrechatFailureHandler(this)
                )
            } else {
                val showcaseId = chatController.showcaseId

                startConversationInteractor.startChatWithMessageText(
                    showcaseId,
                    fakeMessageGuid,
                    preparedText,
                    replyId,
                    PrechatSuccessWithCallbackHandler(this, fakeMessageGuid, onSuccess),
                    SendFailureHandler(fakeMessage, this, onFailed)
                )
            }
        } else {
            // Unlike the start path, this path blocks the input while the request runs;
            // blockInputOnSend keeps the prior value for the error handler.
            if (guid == null) currentText = ""
            val fakeMessageGuid = guid ?: Utils.guid()
            val blockInputOnSend = isInputBlocked
            isInputBlocked = true

            // Silent sends skip the form refresh here.
            if (!silent) {
                onFormChanged()
            }
            val fakeMessage = if (silent) null else ChatFakeMessage(
                preparedText,
                fakeMessageGuid,
                replyId
            )
            fakeMessage?.conversationId = chatController.conversationId
            if (fakeMessage != null) {
                chatController.preMessageSubmitted(
                    fakeMessageGuid,
                    fakeMessage,
                    null
                )
            }
            // Here the queue is also flushed right away; its completion handler sets
            // isInputBlocked to false rather than restoring blockInputOnSend.
            if (autoResendFailedMessagesInteractor.containsMessagesForResend() && fakeMessage != null) {
                addFailedMessageToQueue(fakeMessage)
                autoResendFailedMessagesInteractor.tryResendAllFailedMessagesNow(tryResendCompletedHandler(this))
                onFormChanged()
                return
            }

            val showcaseId = chatController.showcaseId
            val conversationId = chatController.conversationId

            // isVoiceRecognized has no effect on this path.
            messageSenderInteractor.sendMessageText(
                showcaseId,
                conversationId,
                fakeMessageGuid,
                replyId,
                preparedText,
                isButton,
                buttonValue,
                SendSuccessHandler(this, replyId, fakeMessageGuid, onSuccess, silent),
                SendErrorHandler(fakeMessage, this, blockInputOnSend, onFailed, silent)
            )

        }
    }

    fun setAllResendMessagesFailed(onMessageFailed: (String) -> Unit) {
        autoResendFailedMessagesInteractor.setAllResendMessagesFailed(ResendFailedHandler(this, onMessageFailed))
    }

    fun deleteFailedMessageFromResendQueue(message: FakeEvent) {
        autoResendFailedMessagesInteractor.deleteFailedMessageFromResendQueue(message)
    }

    fun removeFailedMessageFromResendQueue(message: FakeEvent) {
        autoResendFailedMessagesInteractor.removeFailedMessageFromResendQueue(message)
    }

    /**
     * Used by sendMessage to put a new text message behind the messages already waiting.
     */
    internal fun addFailedMessageToQueue(failedMessage: FakeEvent) {
        autoResendFailedMessagesInteractor.addFailedMessage(failedMessage, MessageSendFailedHandler(this))
    }

    /**
     * Marks the message failed in chatController first, then runs MessageSendFailedNotifier on
     * Dispatchers.Main.
     */
    internal fun onMessageSendFailed(failedMessageGuid: String) {
        chatController.onMessageSendFailed(failedMessageGuid)
        CoroutineScope(Dispatchers.Main).launch {
            MessageSendFailedNotifier(this@InputController, failedMessageGuid).notifyListener()
        }
    }

    /**
     * Shows a location placeholder unless silent, then asks locationProviderService for a
     * location, with SendLocationCallback receiving the result and the callbacks. This path
     * neither blocks the input nor checks whether a conversation must be started.
     */
    fun sendLocation(
        context: Context,
        guid: String? = null,
        locationCallback: LocationCallback?,
        silent: Boolean,
        onSuccess: (() -> Unit)? = null,
        onFailed: (() -> Unit)? = null
    ) {
        // The same guid is given to the placeholder and to SendLocationCallback.
        val requestGuid = guid ?: Utils.guid()

        val locationMessage = if (silent) null else ChatFakeLocationMessage(requestGuid, replyId)
        locationMessage?.conversationId = chatController.conversationId
        if (locationMessage != null) {
            chatController.preMessageSubmitted(requestGuid, locationMessage, null)
        }

        locationProviderService.getLocation(
            context,
            SendLocationCallback(context, this, locationMessage, requestGuid, onSuccess, onFailed, locationCallback)
        )
    }

    /**
     * True when no chat has started or the current one has finished; for example, a started but
     * finished chat gives true, so the next send opens a new conversation.
     */
    internal fun chatShouldBeStarted(): Boolean {
        return !chatController.isChatStarted || chatController.isFinished
    }

    /**
     * Sets both flags, then refreshes once with onFormChanged.
     */
    fun setInputBlocked(isInputBlocked: Boolean, isAttachBlocked: Boolean) {
        this.isInputBlocked = isInputBlocked
        this.isAttachBlocked = isAttachBlocked
        onFormChanged()
    }

    fun setAttachBlocked(isAttachBlocked: Boolean) {
        this.isAttachBlocked = isAttachBlocked
        onFormChanged()
    }

    fun setInputHidden(isHidden: Boolean) {
        this.isHidden = isHidden
        onFormChanged()
    }

    /**
     * Stores the draft and updates suggestions. With autocomplete off, the listener is not called
     * at all; "help" (4 characters) requests suggestions, while "hel" gets an empty list.
     */
    fun setCurrentText(currentText: String) {
        this.currentText = currentText

        // With no showcase loaded, autocomplete counts as enabled.
        val isSuggestionsEnabled = chatController.showcase?.useAutocomplete ?: true
        if (!isSuggestionsEnabled) return

        when {
            currentText.length > 3 -> getSuggestions(currentText)
            else -> suggestionsListener?.accept(emptyList())
        }
    }

    fun chatMenuIsShow(): Boolean {
        return chatMenuIsShow
    }

    /**
     * Property form of chatMenuIsShow(); both read and write the same field.
     */
    var showChatMenu: Boolean
        get() = chatMenuIsShow
        set(value) {
            chatMenuIsShow = value
        }

    fun setMessageSendFailedListener(listener: ((guid: String) -> Unit)?) {
        messageSendFailedListener = listener
    }

    fun setSuggestionsListener(suggestionsListener: Consumer<List<ChatSuggestion>>?) {
        this.suggestionsListener = suggestionsListener
    }

    /**
     * Later calls, including suggestion requests, use the new api.
     */
    fun setChatApi(chatApi: ChatApi) {
        this.chatApi = chatApi
    }

    /* region Handlers */

    private fun autoResendMessageHandler(
        scope: InputController
    ): (message: FakeEvent, onSuccess: () -> Unit, onFailed: () -> Unit) -> Unit = { message, onSuccess, onFailed ->
        if (message is ChatFakeMessage) {
            // Resends a queued text message silently under its own guid, text and reply event id,
            // so the draft stays and no new placeholder appears; any other event type fails at
            // once.
            scope.sendMessage(message.guid, message.text, false, null, false, message.reply.eventId, true, onSuccess, onFailed)
        } else {
            onFailed()
        }
    }

    /**
     * Refreshes the form once the queue finishes resending.
     */
    private fun autoResendCompletionHandler(scope: InputController): () -> Unit = {
        scope.onFormChanged()
    }

    /**
     * Marks the message failed through onMessageSendFailed, then passes its guid on to the caller.
     */
    private fun allResendFailedHandler(
        scope: InputController,
        onMessageFailed: (guid: String) -> Unit
    ): (guid: String) -> Unit = { guid ->
        scope.onMessageSendFailed(guid)
        onMessageFailed(guid)
    }

    /**
     * Refreshes the form after a message is queued.
     */
    private fun addFailedMessageHandler(scope: InputController): (Any?) -> Unit = {
        scope.onFormChanged()
    }

    /**
     * Attachments are blocked exactly while the connection is offline; runs from the flow started
     * in init.
     */
    private fun offlineStatusHandler(scope: InputController): suspend (offline: Boolean) -> Unit = { offline ->
        scope.setAttachBlocked(offline)
    }

    /**
     * Unblocks the input after an immediate resend, setting false rather than a saved value.
     */
    private fun tryResendCompletedHandler(scope: InputController): () -> Unit = {
        scope.isInputBlocked = false
        scope.onFormChanged()
    }

    /**
     * A failed voice-helper start also clears the draft.
     */
    private fun voiceHelperFailedHandler(scope: InputController): (Any?) -> Unit = {
        scope.sendingPrechat = false
        scope.currentText = ""
        scope.onFormChanged()
    }

    private fun voiceHelperSuccessHandler(
        scope: InputController,
        fakeMessageGuid: String
    ): (Any?) -> Unit = {
        scope.sendingPrechat = false
        scope.onFormChanged()
    }

    /**
     * Releases the start guard, marks the attachment placeholder failed and restores the input to
     * its value before the upload.
     */
    private fun startAttachFailedHandler(
        scope: InputController,
        fakeMessageGuid: String,
        isBlockedInput: Boolean
    ): (Any?) -> Unit = {
        scope.sendingPrechat = false
        scope.onMessageSendFailed(fakeMessageGuid)
        scope.isUploading = false
        scope.isInputBlocked = isBlockedInput
        scope.onFormChanged()
    }

    /**
     * Clears the draft, since it went out as the caption, and unblocks the input; only after the
     * form refresh does it pass the placeholder and file to preMessageSubmitted under the same
     * guid.
     */
    private fun startAttachSuccessHandler(
        scope: InputController,
        fakeMessage: FakeEvent,
        fakeMessageGuid: String,
        chatFile: ChatFile
    ): (Any?) -> Unit = {
        scope.sendingPrechat = false
        scope.currentText = ""
        scope.isUploading = false
        scope.isInputBlocked = false
        scope.onFormChanged()
        scope.chatController.preMessageSubmitted(fakeMessageGuid, fakeMessage, chatFile)
    }

    /**
     * Releases the start guard and restores the upload and input flags; no message is marked
     * failed here.
     */
    private fun startVoiceMessageFailedHandler(
        scope: InputController,
        isBlockedInput: Boolean
    ): (Any?) -> Unit = {
        scope.sendingPrechat = false
        scope.isUploading = false
        scope.isInputBlocked = isBlockedInput
        scope.onFormChanged()
    }

    /**
     * Unblocks the input and refreshes first, then passes the record placeholder and uploaded file
     * to preMessageSubmitted under the voice guid.
     */
    private fun startVoiceMessageSuccessHandler(
        scope: InputController,
        voiceMessageGuid: String,
        chatFile: ChatFile,
        fakeMessage: ChatFakeRecord
    ): (Any?) -> Unit = {
        scope.sendingPrechat = false
        scope.isUploading = false
        scope.isInputBlocked = false
        scope.onFormChanged()

        scope.chatController.preMessageSubmitted(voiceMessageGuid, fakeMessage, chatFile)
    }

    /**
     * Caches the result under the exact text before notifying, so later requests for the same text
     * are served from the cache.
     */
    private fun getSuggestionsHandler(scope: InputController, partly: String): (suggestions: List<ChatSuggestion>) -> Unit = {
        scope.suggestionCache[partly] = it
        scope.suggestionsListener?.accept(it)
    }

    private suspend fun suggestionsLoader(scope: InputController, partly: String) {
        // Only the returned Call is used; the callbacks passed are empty because execute() below
        // runs the call directly.
        val call = scope.chatApi.getSuggestion(scope.chatController.showcaseId, null, partly, {}, { _, _ -> })
        // Stored so the next getSuggestions can cancel it.
        scope.lastSuggestionCall = call
        // Runs the blocking call on Dispatchers.IO; any exception, including one caused by
        // cancelling, or a missing body ends the load without caching or notifying.
        val suggestions = withContext(Dispatchers.IO) {
            runCatching { call.execute().body()?.result }.getOrNull()
        } ?: return
        // Back on the caller's dispatcher, the result is cached and delivered.
        getSuggestionsHandler(scope, partly)(suggestions)
    }

    /**
     * Non-silent failures refresh the form and never call onFailed, while silent ones skip the
     * refresh and call onFailed. Only a send that has a placeholder marks a guid failed.
     */
    private fun sendMessageFailedHandler(
        fakeMessage: ChatFakeMessage?,
        scope: InputController,
        isBlockedInput: Boolean,
        onFailed: (() -> Unit)?,
        silent: Boolean
    ): (Any?) -> Unit = {
        scope.isButtonsBlocked = false
        if (fakeMessage != null) {
            scope.onMessageSendFailed(fakeMessage.guid)
        }
        scope.isInputBlocked = isBlockedInput
        if (!silent) {
            scope.onFormChanged()
        } else {
            onFailed?.invoke()
        }
    }

    /**
     * A silent send keeps the stored replyId; otherwise the replyId that send used is stored, so a
     * send with null clears it. onSuccess runs in both cases.
     */
    private fun sendMessageSuccessHandler(
        scope: InputController,
        replyId: Long?,
        fakeMessageGuid: String,
        onSuccess: (() -> Unit)?,
        silent: Boolean
    ): (Any?) -> Unit = {
        scope.replyId = if (silent) scope.replyId else replyId
        scope.isInputBlocked = false
        if (!silent) scope.onFormChanged()
        onSuccess?.invoke()
    }

    /**
     * Marks the placeholder failed through chatController directly, so, unlike
     * onMessageSendFailed, no notifier is started.
     */
    private fun startChatFailedHandler(
        fakeMessage: ChatFakeMessage?,
        scope: InputController,
        onFailed: (() -> Unit)?
    ): (Any?) -> Unit = {
        scope.sendingPrechat = false
        if (fakeMessage != null) {
            scope.chatController.onMessageSendFailed(fakeMessage.guid)
        }
        scope.onFormChanged()
        onFailed?.invoke()
    }

    /**
     * Releases the start guard, refreshes, then calls onSuccess.
     */
    private fun startChatSuccessHandler(
        scope: InputController,
        fakeMessageGuid: String,
        onSuccess: (() -> Unit)?
    ): (Any?) -> Unit = {
        scope.sendingPrechat = false
        scope.onFormChanged()
        onSuccess?.invoke()
    }

    /**
     * The outer lambda takes the send's details and returns the callback, which restores the state
     * saved before an attachment send and marks its placeholder failed.
     */
    private val sendAttachFailedHandler: (scope: InputController, fakeMessageGuid: String, isBlockedInput: Boolean) -> (Any?) -> Unit =
        { scope, fakeMessageGuid, isBlockedInput ->
            {
                scope.isButtonsBlocked = false

                scope.onMessageSendFailed(fakeMessageGuid)

                scope.isUploading = false
                scope.isInputBlocked = isBlockedInput

                scope.onFormChanged()
            }
        }

    /**
     * Clears the draft, which was sent as the caption, and unblocks the input.
     */
    private val sendAttachSuccessHandler: (scope: InputController, chatFile: ChatFile, fakeMessageGuid: String) -> (Any?) -> Unit =
        { scope, _, fakeMessageGuid ->
            {
                scope.currentText = ""

                scope.isInputBlocked = false
                scope.isUploading = false
                scope.onFormChanged()
            }
        }

    /**
     * isUploading is left alone because the upload step cleared it before this send began.
     */
    private val sendVoiceMessageFailedHandler: (
        scope: InputController,
        voiceMessageGuid: String,
        isBlockedInput: Boolean
    ) -> (Any?) -> Unit = { scope, voiceMessageGuid, isBlockedInput ->
        {
            scope.isButtonsBlocked = false
            scope.onMessageSendFailed(voiceMessageGuid)

            scope.isInputBlocked = isBlockedInput

            scope.onFormChanged()
        }
    }

    private val sendVoiceMessageSuccessHandler: (
        scope: InputController,
        voiceMessageGuid: String,
        chatFile: ChatFile,
        fakeMessage: ChatFakeRecord
    ) -> (Any?) -> Unit = { scope, voiceMessageGuid, chatFile, fakeMessage ->
        {
            scope.isUploading = false
            scope.isInputBlocked = false
            scope.onFormChanged()
            // The result is cast to ChatDialogEvent, so any other type throws ClassCastException
            // here; it goes to onMessageSubmitted under the placeholder's guid after the form
            // refresh.
            scope.chatController.onMessageSubmitted(voiceMessageGuid, it as ChatDialogEvent, chatFile)
        }
    }

    /* endregion */
}
