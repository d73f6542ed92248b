/*
 * Runs the pre-chat form that comes before a conversation. start loads welcome data for the
 * showcase and turns the offline and common online fields into attributes. With fewer than two
 * fields it hands off to inline chat; otherwise it fills currentFields and attributeValues and
 * notifies listeners. The UI writes values through setAttributeValue and then calls submitPrechat,
 * which flattens attributeValues into key/value strings, checks phone and email fields and pulls
 * "#main" out as the message text. sendMessage or sendAttach then starts the conversation, shows a
 * provisional message under a fresh guid and either replaces it or maps server field errors into
 * attributeValuesErrors, while sendingPrechat blocks a second submit until a callback clears it.
 */
package ru.weldalix.chat.chatsdk.controller

import android.content.Context
import android.location.Location
import android.util.Log

import com.annimon.stream.Collectors
import com.annimon.stream.Stream

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatFileUploadUriRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationStartResult
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatWelcomeDataResponse
import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeClassifier
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeType
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcase
import ru.weldalix.chat.chatsdk.fragment.chathelpers.LocationCallback
import ru.weldalix.chat.chatsdk.interactors.IStartConversationInteractor
import ru.weldalix.chat.chatsdk.model.VoiceHelperState
import ru.weldalix.chat.chatsdk.model.adapter.ChatInitFieldAdapter
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute
import ru.weldalix.chat.chatsdk.model.errors.ChatError
import ru.weldalix.chat.chatsdk.model.errors.PrechatAttributesError
import ru.weldalix.chat.chatsdk.model.event.ChatFakeMessage
import ru.weldalix.chat.chatsdk.model.event.ChatFakeMessageWithAttachment
import ru.weldalix.chat.chatsdk.model.event.ChatFakeMessageWithImage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithAttachment
import ru.weldalix.chat.chatsdk.model.event.FakeEvent
import ru.weldalix.chat.chatsdk.ui.common.ShowcaseBlockedType
import ru.weldalix.chat.chatsdk.util.ActionListenerFunction
import ru.weldalix.chat.chatsdk.util.ErrorConstant
import ru.weldalix.chat.chatsdk.util.Utils
import ru.weldalix.chat.chatsdk.util.ext.PHONE_LENGTH
import ru.weldalix.chat.chatsdk.util.ext.isEmail

/**
 * attachedFile, isUploading, locationProviderService, submitFailedListener, FileUploadCallback and
 * onFormChanged all come from AttachController. chatApi is a var so setChatApi can swap the client
 * after construction.
 */
internal class PrechatController(
        private val chatController: ChatController,
        private var chatApi: ChatApi,
        private val chatInitFieldAdapter: ChatInitFieldAdapter,
        private val startConversationInteractor: IStartConversationInteractor,
        appContext: Context
) : AttachController() {

    companion object {
        private val TAG: String? = PrechatController::class.java.canonicalName
    }

    /**
     * Only the application context is kept, for string resources and the content resolver, so a
     * screen-level context passed in is not held by this controller.
     */
    private val appContext: Context = appContext.applicationContext
    /**
     * Key given to the synthetic placeholder attribute that start appends to the online fields.
     */
    val PLACEHOLDER = "PLACEHOLDER"
    /**
     * Message text taken from the "#main" value at submit. setLocation also overwrites it, and
     * sendAttach resets it to "" after a successful start.
     */
    var currentText: String? = null
    /**
     * Offline fields are seeded into attributeValues by setInitialValues but are never copied into
     * currentFields, so they are not shown as form rows.
     */
    private var offlineFields: List<ChatAttribute>? = null
    private var commonOnlineFields: MutableList<ChatAttribute>? = null
    private val currentFields = mutableListOf<ChatAttribute>()
    /**
     * Keyed by the attribute object, so a newly built ChatAttribute only replaces an existing
     * entry if ChatAttribute equality treats the two as equal.
     */
    private val attributeValues = mutableMapOf<ChatAttribute, Any?>()
    /**
     * Keyed by attribute key string. It is filled by local validation in submitPrechat or by
     * server field errors, and the UI reads it through getAttributeValuesErrors.
     */
    internal val attributeValuesErrors = mutableMapOf<String, String>()
    private var loadedListener: ActionListenerFunction? = null
    var isPrechatLoaded: Boolean = false
        private set
    private var loadFailedListener: ActionListenerFunction? = null
    var isPrechatLoadFailed: Boolean = false
        private set
    /**
     * Re-entry guard for submitPrechat; every success, failure and validation-abort path sets it
     * back to false.
     */
    private var sendingPrechat: Boolean = false
    var showcase: ChatShowcase? = null
        private set
    private var prechatChangedListener: ActionListenerFunction? = null
    private var prechatValidationErrorListener: ActionListenerFunction? = null
    private var prechatSubmitFailureListener: ActionListenerFunction? = null

    fun start() {
        val showcaseId = chatController.getShowcaseId()
        val outerShowcase = chatController.getShowcase()
        // Cleared before the request so a retry after a failed load starts from a clean state.
        isPrechatLoadFailed = false
        chatController.setLoading(true)
        // Built before the request so the success callback can append it. Its value is the outer
        // showcase placeholder, or "" when there is none.
        val attribute = ChatAttribute(
                PLACEHOLDER,
                outerShowcase?.messagePlaceholder ?: "")
        attribute.type = ChatAttributeType.PLACEHOLDER
        chatApi.welcomeData(showcaseId, { result: ChatWelcomeDataResponse ->
            chatController.setLoading(false)
            // An outer showcase supplied to chatController takes priority over the one in the
            // response for display.
            showcase = outerShowcase ?: result.showcase
            offlineFields = chatInitFieldAdapter.adapt(result.offlineFields)
            commonOnlineFields = chatInitFieldAdapter.adapt(result.commonOnlineFields)
            // The placeholder row is added only for a non-null, non-empty placeholder, and it
            // counts toward the two-field threshold below. For example, one online field plus the
            // placeholder makes 2, so the form is shown; one field alone gives 1 and the chat goes
            // inline.
            if(outerShowcase?.messagePlaceholder!=null&&outerShowcase.messagePlaceholder!="") {
                commonOnlineFields?.add(attribute)
            }
            // With fewer than two fields there is no form to show, the chat goes on inline
            if ((offlineFields?.size
                            ?: 0) + (commonOnlineFields?.size ?: 0) < 2) {
                // When an outer messages handler exists, its queued messages are sent instead of
                // showing the welcome text inline.
                if (chatController.outerMessagesHandler != null) {
                    chatController.isShowcaseAndPrechatLoadedFlow.value = true
                    chatController.outerMessagesHandler!!.sendAllOuterMessages()
                } else {
                    chatController.setPrechatInline(showcase!!.welcomeText)
                    chatController.isShowcaseAndPrechatLoadedFlow.value = true
                }
                chatController.outerVoiceHelperHandler?.setVoiceHelperCanBeShowNow(VoiceHelperState.RECORDING)
                // Returning here skips setInitialValues and the listeners, so isPrechatLoaded
                // stays false and loadedListener is never called in the inline case.
                return@welcomeData
            } else {
                chatController.outerMessagesHandler?.sendAllOuterMessages()
                chatController.outerVoiceHelperHandler?.setVoiceHelperCanBeShowNow(VoiceHelperState.OPEN)
            }
            // Values are seeded before isPrechatLoaded and the listeners fire, so listeners
            // calling getValueObject already see the preset values.
            setInitialValues()
            isPrechatLoaded = true
            buildPrechatFields()
            val loadedShowcase = result.showcase
            // The blocked flag and the blocked text are always taken from the server showcase,
            // even when an outer showcase is the one shown.
            val isBlocked = loadedShowcase.blocked
            val blockedText = loadedShowcase.blockedText
            loadedListener?.onAction()
            prechatChangedListener?.onAction()
            if (isBlocked) {
                chatController.showcaseBlockedSharedFlow.tryEmit(ShowcaseBlockedType.Blocked(blockedText))
            }
        })
        { errorResponse: ChatApi.ErrorResponse?, throwable: Throwable? ->
            if (throwable != null) {
                Log.d("PrechatController", throwable.message, throwable)
            }
            chatController.setLoading(false)
            isPrechatLoadFailed = true
            // The failure path only raises the flag and the listener; fields and listeners from
            // any earlier load are left as they were.
            loadFailedListener?.onAction()
        }
    }

    fun setLoadedListener(loadedListener: ActionListenerFunction?) {
        this.loadedListener = loadedListener
    }

    fun observePrechatShowcaseBlocked(): Flow<ShowcaseBlockedType> = chatController.observeShowcaseBlocked()

    fun setPrechatChangedListener(prechatChangedListener: ActionListenerFunction?) {
        this.prechatChangedListener = prechatChangedListener
    }

    fun setLoadFailedListener(loadFailedListener: ActionListenerFunction?) {
        this.loadFailedListener = loadFailedListener
    }

    /**
     * commonOnlineFields is dereferenced with !!, so this is only valid after a successful
     * welcomeData response, which is the only place it is called.
     */
    private fun buildPrechatFields() {
        currentFields.clear()
        currentFields.addAll(commonOnlineFields!!)
    }

    fun setAttributeValue(attribute: ChatAttribute, value: Any) {
        attributeValues[attribute] = value
    }

    /**
     * Stream.ofNullable skips a list that was never loaded. Only fields with a preset valueObject
     * get an entry, and since submitPrechat iterates attributeValues, untouched fields without a
     * preset are not sent at all.
     */
    private fun setInitialValues() {
        Stream.of(commonOnlineFields, offlineFields)
                .flatMap { Stream.ofNullable(it) }
                .filter { value -> value.valueObject != null }
                .forEach { field -> attributeValues[field] = field.valueObject }
    }

    /**
     * False both when no field is required and when the fields have not been loaded yet.
     */
    fun hasRequiredFields(): Boolean {
        return commonOnlineFields?.any { attr -> attr.isRequired } == true
    }

    private fun getMainAttribute(): ChatAttribute? {
        return currentFields.firstOrNull { it.key == "#main" }
    }

    /**
     * Lets callers release the submit guard from outside, for example when the UI abandons a
     * submit in progress.
     */
    fun removeSendingPrechat() {
        sendingPrechat = false
    }

    fun submitPrechat() {
        if (sendingPrechat) {
            return
        }
        sendingPrechat = true
        // Errors from the previous attempt are dropped so that only this pass's validation decides
        // whether to abort.
        attributeValuesErrors.clear()
        val formFields = mutableMapOf<String, String?>()
        for ((field, value) in attributeValues) {
            when (field.type) {
                // The value must be a list of (classifier, selected) pairs, and the selected keys
                // are joined with "|". For example, [(a,true),(b,false),(c,true)] gives "a|c". A
                // non-list value adds no entry for the field.
                ChatAttributeType.STRING_COLLECTION, ChatAttributeType.COLLECTION -> {
                    if (value is List<*>) {
                        formFields[field.key] = Stream.of(value as List<Pair<ChatAttributeClassifier?, Boolean>>)
                                .filter { (_, second) -> second }
                                .map { (first) -> first!!.key }
                                .collect(Collectors.joining("|"))
                    }
                }
                ChatAttributeType.PHONE -> {
                    var handledValue: String? = ""
                    // With a phone mask the field's own valueObject is sent, not the value in
                    // attributeValues; without a mask the stored value is used as a string.
                    if (field.isPhoneMaskNeeded) {
                        if (field.valueObject != null) {
                            handledValue = field.valueObject.toString()
                        }
                    } else {
                        handledValue = value as String?
                    }
                    // A masked phone number is expected to have exactly 11 digits
                    if (field.isPhoneMaskNeeded && ((field.isRequired
                                    || !field.isRequired && !handledValue.isNullOrEmpty())
                                    && (handledValue == null || handledValue.length != PHONE_LENGTH))) {
                        val errorText = field.validationErrorText
                        attributeValuesErrors[field.key] = if (!errorText.isNullOrEmpty()) errorText
                        else ErrorConstant.INVALID_SIZE_NUMBER
                    }
                    formFields[field.key] = handledValue.toString()
                }
                ChatAttributeType.EMAIL -> {
                    // The email is pushed to chatController before validation, so it is set even
                    // when the check below fails.
                    chatController.email = "$value"
                    if (((field.isRequired
                                    || !field.isRequired && "$value".isNotEmpty())
                                    && !"$value".isEmail())) {
                        val errorText = field.validationErrorText
                        attributeValuesErrors[field.key] = if (!errorText.isNullOrEmpty()) errorText
                        else ErrorConstant.INVALID_EMAIL_PATTERN
                    }
                    formFields[field.key] = value.toString()
                }
                ChatAttributeType.SELECT, ChatAttributeType.STRING_SELECT, ChatAttributeType.STRING,
                ChatAttributeType.NUMBER, ChatAttributeType.RATING, ChatAttributeType.MAIN_QUESTION -> formFields[field.key] = value.toString()
                else -> formFields[field.key] = value.toString()
            }
        }
        // Validation errors stop the submit only when a validation listener is registered; without
        // one, submission goes on with the flagged values.
        if (attributeValuesErrors.isNotEmpty() && prechatValidationErrorListener != null) {
            prechatValidationErrorListener!!.onAction()
            sendingPrechat = false
            return
        }
        attributeValuesErrors.clear()
        // "#main" is removed so it travels as the conversation's message text rather than as a
        // form attribute; a missing entry becomes "".
        currentText = formFields.remove("#main")
        currentText = currentText ?: ""
        val content = formFields.map { ChatKeyValueEntry(it.key, it.value) }.toList()
        // The upload path is taken only when a file is attached and the text is non-empty. With an
        // attachment but empty text, sendMessage runs and the file is not uploaded.
        if (attachedFile == null || currentText.isNullOrEmpty()) {
            sendMessage(content)
        } else {
            sendAttach(content)
        }
    }

    fun getCurrentFields(): List<ChatAttribute> {
        return currentFields
    }

    fun getValueObject(attribute: ChatAttribute): Any? {
        return attributeValues[attribute]
    }

    fun setPrechatValidationErrorListener(prechatValidationErrorListener: ActionListenerFunction?) {
        this.prechatValidationErrorListener = prechatValidationErrorListener
    }

    fun setPrechatSubmitFailureListener(prechatSubmitFailureListener: ActionListenerFunction?) {
        this.prechatSubmitFailureListener = prechatSubmitFailureListener
    }

    /**
     * Each outer message replaces the main question text. The flow emits true when no field is
     * required, meaning the form need not be filled by hand.
     */
    fun observeOuterFirstMessage(): Flow<Boolean> {
        return chatController.observeOuterMessageSend().map {
            changeMainQuestionText(it.first)
            !hasRequiredFields()
        }
    }

    /**
     * Reuses the "#main" row from currentFields and updates its valueObject. If there is no such
     * row, a fresh attribute is stored only in attributeValues, which is still enough for
     * submitPrechat to pick it up as the text.
     */
    internal fun changeMainQuestionText(text: String) {
        val mainField = getMainAttribute()?.also { it.valueObject = text }
                ?: ChatAttribute("#main", text)
        setAttributeValue(mainField, text)
    }

    fun getAttributeValuesErrors(): Map<String, String> {
        return attributeValuesErrors
    }

    fun setChatApi(chatApi: ChatApi) {
        this.chatApi = chatApi
    }

    /**
     * A null context ends the call silently. On success, locationCallback is not notified; only
     * failure is forwarded to it.
     */
    fun setLocation(context: Context?, locationCallback: LocationCallback) {
        if (context == null) return
        locationProviderService.getLocation(context, object : LocationProviderCallback {
            override fun onSuccess(location: Location?) {
                // The text is a localized map prefix followed by "lat,lon", or "" when the
                // provider returns no location.
                val value = (if (location != null) context.resources.getString(R.string.nchat_open_google_map) +
                        location.latitude + "," + location.longitude else "")
                // currentText is reset from the MAIN_QUESTION value so setLocationText appends the
                // coordinates to the typed question rather than to an older text.
                val mainQuestionValue = attributeValues.entries.firstOrNull { it.key.type === ChatAttributeType.MAIN_QUESTION }?.value
                currentText = (mainQuestionValue ?: "").toString()
                // The text goes into the PLACEHOLDER field of currentFields. That field exists only
                // when the outer showcase had a non-empty placeholder; otherwise nothing is set.
                currentFields.firstOrNull { attr -> attr.type === ChatAttributeType.PLACEHOLDER }?.let {
                    it.valueObject = setLocationText(value)
                    prechatChangedListener?.onAction()
                }
            }

            override fun onFailure() {
                locationCallback.onFailure()
            }
        })
    }

    /**
     * Joins with a newline only when currentText has content. For example, currentText "Hi" and
     * messageText "X" give "Hi\nX", and an empty currentText gives just "X".
     */
    fun setLocationText(messageText: String): String {
        return if (currentText.isNullOrEmpty()) messageText else currentText + "\n" + messageText
    }

    private fun sendAttach(formFields: List<ChatKeyValueEntry>) {
        if (attachedFile == null) return
        // Trims every character at or below the space code point, so control characters are
        // removed along with whitespace.
        val textToSend: String = (currentText ?: "").trim { it <= ' ' }
        val showcaseId = chatController.getShowcaseId()
        val conversationId = chatController.getConversationId()
        // The file is uploaded first; the conversation is started only from the upload success
        // callback, with the returned file id.
        isUploading = true
        chatApi.uploadFile(showcaseId,
                conversationId,
                ChatFileUploadUriRequest(appContext.contentResolver, attachedFile!!.uri, FileUploadCallback()),
                { uploadedFile: ChatFile ->
                    val attachId = uploadedFile.id
                    val guid = Utils.guid()
                    // Image uploads get an image event and other files an attachment event, both
                    // under the same guid so the provisional message can be replaced later.
                    val fileEvent: FakeEvent = if (uploadedFile.isImage) ChatFakeMessageWithImage(textToSend, guid, uploadedFile)
                    else ChatFakeMessageWithAttachment(textToSend, guid, uploadedFile)
                    (fileEvent as ChatMessageWithAttachment).conversationId = chatController.getConversationId()
                    // Shows the provisional message at once; onMessageSubmitted later swaps it for
                    // the server's dialog event under the same guid.
                    chatController.preMessageSubmitted(guid, fileEvent, uploadedFile)
                    chatController.setLoading(true)
                    startConversationInteractor.startChatWithPrechatFieldsAndAttach(chatController.getShowcaseId(), guid, textToSend, attachId, formFields, { chatConversationStartResult ->
                        sendingPrechat = false
                        attachedFile = null
                        chatController.setLoading(false)
                        // Only visitor id, conversation id and dialog event are used from the
                        // start result; the third component is ignored.
                        val (visitorId, newConversationId, _, dialogEvent) = chatConversationStartResult
                        attributeValuesErrors.clear()
                        // The server dialog event gets the file from the provisional event, so the
                        // replacing message still shows the attachment.
                        dialogEvent.file = (fileEvent as ChatMessageWithAttachment).file
                        chatController.onMessageSubmitted(guid, dialogEvent, uploadedFile)
                        chatController.onPrechatSent(newConversationId, visitorId)
                        currentText = ""
                    }, { chatError: ChatError ->
                        sendingPrechat = false
                        chatController.setLoading(false)
                        // Removes every provisional image or attachment message, not just the one
                        // for this guid, since the conversation did not start.
                        chatController.chatEvents.removeAll { chatEvent -> chatEvent is ChatFakeMessageWithImage || chatEvent is ChatFakeMessageWithAttachment }
                        if (chatError is PrechatAttributesError) {
                            chatError.errors.forEach { error ->
                                var field = error.field
                                // The server reports the message text as "initialText", which is
                                // remapped so the error appears on the "#main" row.
                                if ("initialText" == field) field = "#main"
                                var message: String = error.message
                                // An empty server message is replaced by the localized
                                // unknown-error string so the field never shows a blank error.
                                if (message.isEmpty()) message = appContext.resources.getString(R.string.nchat_error_unknown_error)
                                if (field != null) attributeValuesErrors[field] = message
                                else Log.d(TAG, "Prechat attribute error field is null")
                            }
                            if (prechatValidationErrorListener != null) prechatValidationErrorListener!!.onAction()
                        } else {
                            if (prechatSubmitFailureListener != null) prechatSubmitFailureListener!!.onAction()
                        }
                        // Only the attach path calls onFormChanged after a start failure.
                        onFormChanged()
                    })
                },
                { errorResponse: ChatApi.ErrorResponse?, throwable: Throwable? ->
                    if (submitFailedListener != null) submitFailedListener!!.onFailed(chatController.getMessageFromErrorResponse(errorResponse, null))
                    isUploading = false
                    sendingPrechat = false
                    onFormChanged()
                })
    }

    private fun sendMessage(formFields: List<ChatKeyValueEntry>) {
        chatController.setLoading(true)
        // As in sendAttach, the question is shown at once under guid and onMessageSubmitted later
        // replaces it, so the conversation does not open on an empty list.
        val guid = Utils.guid()
        val text = currentText ?: ""
        // A text-only provisional message with no file; it is removed on failure together with any
        // other ChatFakeMessage.
        chatController.preMessageSubmitted(guid, ChatFakeMessage(text, guid, null), null)
        startConversationInteractor.startChatWithPrechatFields(chatController.getShowcaseId(), guid, text, formFields, { chatConversationStartResult: ChatConversationStartResult ->
            sendingPrechat = false
            chatController.setLoading(false)
            val (visitorId, conversationId, _, dialogEvent) = chatConversationStartResult
            attributeValuesErrors.clear()
            chatController.onMessageSubmitted(guid, dialogEvent)
            // onPrechatSent passes the new conversation and visitor ids to chatController; unlike
            // sendAttach, currentText is left as it was here.
            chatController.onPrechatSent(conversationId, visitorId)
        }, { chatError: ChatError? ->
            sendingPrechat = false
            chatController.setLoading(false)
            chatController.chatEvents.removeAll { chatEvent -> chatEvent is ChatFakeMessage }
            if (chatError is PrechatAttributesError) {
                chatError.errors.forEach { error ->
                    var field = error.field
                    if ("initialText" == field) field = "#main"
                    var message: String = error.message
                    if (message.isEmpty()) message = appContext.resources.getString(R.string.nchat_error_unknown_error)
                    if (field != null) attributeValuesErrors[field] = message
                    else Log.d(TAG, "Prechat attribute error field is null")
                }
                if (prechatValidationErrorListener != null) prechatValidationErrorListener!!.onAction()
            } else if (prechatSubmitFailureListener != null) prechatSubmitFailureListener!!.onAction()
        })
    }
}
