/*
 * Backs the chat conversation screen. It decides from a theme attribute and the microphone
 * permission whether voice recording is offered. It builds and caches the voice recorder and the
 * player manager, times recordings, and keeps an attached record file. It starts reply lookups,
 * turns message-button taps into flow events, and builds the context-menu dialog for a message. It
 * tracks a fixed date divider while the list scrolls and emits which divider rows to hide or show.
 * Call readConfig before checkRecordAvailable or requireVoiceRecorder, and call
 * getPlayListItemManager before createAttachedRecord, because those paths read lateinit or
 * non-null-asserted fields.
 */
package ru.weldalix.chat.chatsdk.fragment

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.CountDownTimer
import android.os.SystemClock
import android.util.TypedValue

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import java.io.File

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.audioplayer.MediaSourceFactory
import ru.weldalix.chat.chatsdk.audioplayer.presentation.Player
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemManager
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayOutOfListManager
import ru.weldalix.chat.chatsdk.audiorecord.DefaultVoiceRecorder
import ru.weldalix.chat.chatsdk.audiorecord.LevitanRecognizeRecorder
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecorder
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecordsStorageImpl
import ru.weldalix.chat.chatsdk.audiorecord.VolumeListenerRecorder
import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatDialogEventsResponse
import ru.weldalix.chat.chatsdk.chatapi.service.LevitanStreamingService
import ru.weldalix.chat.chatsdk.datasources.IAsrSettingsDataSource
import ru.weldalix.chat.chatsdk.datasources.messages.cache.MessagesCacheDataSource
import ru.weldalix.chat.chatsdk.interactors.FixedDateDividerInteractor
import ru.weldalix.chat.chatsdk.interactors.IMessageButtonClickInteractor
import ru.weldalix.chat.chatsdk.model.DialogInfo
import ru.weldalix.chat.chatsdk.model.errors.ChatError
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.model.event.ChatMessage
import ru.weldalix.chat.chatsdk.model.event.ChatRecord
import ru.weldalix.chat.chatsdk.model.event.FakeEvent
import ru.weldalix.chat.chatsdk.ui.FileInfo
import ru.weldalix.chat.chatsdk.ui.common.EventVisibilityByIndexState
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationListItemWrapper
import ru.weldalix.chat.chatsdk.util.SingleLiveEvent

/**
 * Holds every piece of state in plain fields, and every caller reaches them through the
 * main-thread style LiveData setters and non-suspending tryEmit calls, so no method here suspends.
 */
internal class ChatConversationViewModel(application: Application): AndroidViewModel(application) {

    val voiceRecordsStorage: VoiceRecordsStorageImpl by lazy { VoiceRecordsStorageImpl() }
    /**
     * Stays null until requireVoiceRecorder builds it; that first instance is then reused, and
     * onCleared cancels it.
     */
    var voiceRecorder: VoiceRecorder? = null
        private set
    val voiceRecordingErrorEvent = SingleLiveEvent<Void>()
    /**
     * Stays without a value until availability is settled, either as None from the theme or as the
     * theme type once the permission is known to be granted; checkRecordAvailable treats the empty
     * state as "not decided yet".
     */
    private val recordAvailableTypeLiveData = MutableLiveData<RecordAvailableType>()

    private lateinit var recordAvailableTypeByTheme: RecordAvailableType
    /**
     * Null means the theme has not been read yet, so readConfigMinRecordTime reads the attribute
     * only once per view model.
     */
    private var minRecordTimeMillis: Int? = null
    /**
     * Zero marks "not recording"; onStopRecording relies on this to return 0 when no start was
     * recorded.
     */
    private var startRecordInstant = 0L
    private var playListItemManager: PlayListItemManager? = null
    private val mediaSourceFactory: MediaSourceFactory by lazy { MediaSourceFactory(getApplication()) }
    private var messageCache: MessagesCacheDataSource = MessagesCacheDataSource()
    /**
     * Keeps every lookup timer started by getReplyMessageFromId so that onCleared can cancel those
     * still running.
     */
    private val replyLookupTimers = mutableListOf<CountDownTimer>()
    /**
     * Set from outside; deleteAttachedRecord removes its file and clears it.
     */
    var attachedRecord: AttachedRecord? = null

    /**
     * These flows drop the oldest value when full, so tryEmit never suspends or fails. The date
     * divider flows replay the latest value, so a collector that subscribes again gets the last
     * one; the error and button flows replay none, so a tap is not handled again by a new
     * collector.
     */
    private val errorFlow = MutableSharedFlow<ChatError>(
        extraBufferCapacity = 1,
        onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
    )

    private val redirectByButtonFlow = MutableSharedFlow<String>(
        extraBufferCapacity = 1,
        onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
    )

    /**
     * Besides feeding observers, its replay cache is the last emitted date, which
     * onMessagesListScrolled compares against to detect a date change.
     */
    private val fixedDateDividerFlow = MutableSharedFlow<String>(
        replay = 1,
        onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
    )

    /**
     * Each emission names a list index and whether the item there should be visible.
     */
    private val eventVisibilityStateFlow = MutableSharedFlow<EventVisibilityByIndexState>(
        replay = 1,
        onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
    )

    private val sendMessageByButtonFlow = MutableSharedFlow<Pair<String, String>>(
        extraBufferCapacity = 1,
        onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
    )

    fun observeChatErrors() : Flow<ChatError> {
        return errorFlow
    }

    fun observeRedirectByMessageButton() : Flow<String> {
        return redirectByButtonFlow
    }

    fun observeSendMessageByMessageButton() : Flow<Pair<String, String>> {
        return sendMessageByButtonFlow
    }

    fun observeFixedDateDividerUpdates() : Flow<String> {
        return fixedDateDividerFlow
    }

    fun observeEventVisibilityStateChanges() : Flow<EventVisibilityByIndexState> {
        return eventVisibilityStateFlow
    }

    private var levitanStreamingService: LevitanStreamingService? = null
    private var volumeListenerRecorder: VoiceRecorder? = null
    private var asrSettingsDataSource: IAsrSettingsDataSource? = null
    private var voiceHelperNoInputTimeoutListener: ((Int)-> Unit)? = null

    var messageButtonClickInteractor: IMessageButtonClickInteractor? = null
    private var fixedDateDividerInteractor: FixedDateDividerInteractor? = null
    /**
     * Index of the divider most recently hidden by onFixedDateDividerChanged, kept so
     * onFixedDateDividerHide can show it again; null when there is nothing to restore.
     */
    private var lastHidedDateDividerIndex: Int? = null

    /**
     * Must run before checkRecordAvailable or createVoiceRecorder, because both read the lateinit
     * theme type and would throw UninitializedPropertyAccessException without it.
     */
    fun readConfig(context: Context) {
        recordAvailableTypeByTheme = getRecordAvailableTypeByTheme(context)
        readConfigMinRecordTime(context)
    }

    /**
     * Supplies the dependencies of the VoiceHelper recorder; createVoiceRecorder non-null-asserts
     * all four, so this must be called with a non-null listener before requireVoiceRecorder on a
     * VoiceHelper theme.
     */
    fun setupVoiceHelperRecorder(levitanStreamingService: LevitanStreamingService, volumeListenerRecorder: VolumeListenerRecorder,
                                 asrSettingsDataSource: IAsrSettingsDataSource, noInputTimeoutListener: ((Int)-> Unit)?) {
        this.levitanStreamingService = levitanStreamingService
        this.volumeListenerRecorder = volumeListenerRecorder
        this.asrSettingsDataSource = asrSettingsDataSource
        this.voiceHelperNoInputTimeoutListener = noInputTimeoutListener
    }

    private fun readConfigMinRecordTime(context: Context) {
        if (minRecordTimeMillis == null) {
            val typedValue = TypedValue()
            // An unresolved attribute gives 0, so getMinRecordTimeMillis then imposes no minimum.
            minRecordTimeMillis = if (context.theme.resolveAttribute(R.attr.nchat_record_min_time_millis, typedValue, true)) typedValue.data else 0
        }
    }

    /**
     * Maps the resolved integer of the theme attribute: 1 gives VoiceMessages, 2 gives
     * VoiceHelper, and an unresolved attribute or any other number, for example 3, gives None.
     */
    fun getRecordAvailableTypeByTheme(context: Context): RecordAvailableType {
        val typedValue = TypedValue()
        val attr = if (context.theme.resolveAttribute(R.attr.nchat_record_available_type, typedValue, true)) typedValue.data else null
        return when (attr) {
            null -> RecordAvailableType.None
            1 -> RecordAvailableType.VoiceMessages
            2 -> RecordAvailableType.VoiceHelper
            else -> RecordAvailableType.None
        }
    }

    /**
     * Creates the manager on first use and returns that same instance until onCleared releases it.
     */
    fun getPlayListItemManager(): PlayListItemManager {
        if (playListItemManager == null) {
            playListItemManager = PlayListItemManager(Player())
        }

        return playListItemManager!!
    }

    /**
     * The dialogInfoUpdater is used only when the recorder is first created; later calls return
     * the cached recorder and ignore the lambda they pass.
     */
    fun requireVoiceRecorder(dialogInfoUpdater: () -> DialogInfo): VoiceRecorder {
        if (voiceRecorder == null) {
            voiceRecorder = createVoiceRecorder(dialogInfoUpdater)
        }

        return voiceRecorder!!
    }

    /** @returns `true` if requires permissions check before record available */
    fun checkRecordAvailable(): Boolean {
        // Once the LiveData holds a value, the check is skipped and false is returned. A theme of
        // None settles to None at once. Otherwise a granted permission publishes the theme type,
        // and a denied one returns true and leaves the value empty until
        // onRecordAudioPermissionResult reports a grant.
        if (recordAvailableTypeLiveData.value == null) {
            if (recordAvailableTypeByTheme != RecordAvailableType.None) {
                return checkMicrophonePermissionRequired()
            } else {
                recordAvailableTypeLiveData.value = RecordAvailableType.None
            }
        }
        return false
    }

    fun onStartRecording() {
        // Uses elapsedRealtime, which keeps counting through sleep and is unaffected by wall-clock
        // changes, so durations stay correct if the user changes the time.
        startRecordInstant = now()
    }

    /**
     * @return previous media record duration
     */
    fun onStopRecording(): Int {
        // Without a prior onStartRecording there is no start instant, so a duration of 0 is
        // reported instead of the time since boot.
        if (startRecordInstant == 0L) {
            return 0
        }

        val recordingDuration = getRecordingDurationMillis()

        // Resetting here makes a second stop call return 0 rather than a growing duration.
        startRecordInstant = 0L

        return recordingDuration
    }

    /**
     * Only meaningful while a start instant is set; for example, a start at 10000 and a call at
     * 12500 give 2500. With the start at 0 it returns the whole elapsed time since boot.
     */
    fun getRecordingDurationMillis(): Int = (now() - startRecordInstant).toInt()

    /**
     * Attaches the record to the shared player manager, so getPlayListItemManager must have been
     * called first, or the non-null assertion throws.
     */
    fun createAttachedRecord(recordFile: FileInfo, recordDurationMillis: Int): AttachedRecord {
        val playManager = PlayOutOfListManager(
            record = mediaSourceFactory.create(recordFile.uri),
            playListItemManager = playListItemManager!!,
            durationMillis = recordDurationMillis
        )

        return AttachedRecord(recordFile, recordDurationMillis, playManager)
    }

    /**
     * A no-op when nothing is attached; otherwise the file is removed from disk and the reference
     * dropped.
     */
    fun deleteAttachedRecord() {
        attachedRecord?.let {
            delete(it)
            attachedRecord = null
        }
    }

    /**
     * Treats the URI path as a local file path, so this only removes records stored as plain
     * files.
     */
    private fun delete(attachedRecord: AttachedRecord) {
        File(attachedRecord.file.uri.path).delete()
    }


    /**
     * Publishes the theme type only when the permission is granted; on denial the LiveData stays
     * empty so the caller can ask for the permission.
     */
    private fun checkMicrophonePermissionRequired(): Boolean {
        val permissionDenied = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED

        if (!permissionDenied) {
            recordAvailableTypeLiveData.value = recordAvailableTypeByTheme
        }

        return permissionDenied
    }

    fun observeRecordAvailabilityType(): LiveData<RecordAvailableType> = recordAvailableTypeLiveData

    /**
     * Returns 0 both when the theme sets no minimum and when readConfig was never called.
     */
    fun getMinRecordTimeMillis() = minRecordTimeMillis ?: 0

    /**
     * A refusal leaves the availability unset, so a later checkRecordAvailable asks for the
     * permission again.
     */
    fun onRecordAudioPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            recordAvailableTypeLiveData.value = recordAvailableTypeByTheme
        }
    }

    /**
     * Releases the player, stops any recording in progress and stops pending reply lookups, so no
     * timer tick reaches the cache after the view model is gone.
     */
    override fun onCleared() {
        playListItemManager?.let {
            it.clear()
            playListItemManager = null
        }

        voiceRecorder?.cancel()
        replyLookupTimers.forEach { it.cancel() }

        super.onCleared()
    }

    /**
     * The theme type picks the recorder: VoiceMessages records to voiceRecordsStorage, VoiceHelper
     * streams through the service set in setupVoiceHelperRecorder, and None throws
     * UnsupportedOperationException, so callers must check availability first.
     */
    private fun createVoiceRecorder(dialogInfoUpdater: () -> DialogInfo): VoiceRecorder = when(recordAvailableTypeByTheme) {
        RecordAvailableType.VoiceMessages -> DefaultVoiceRecorder(getApplication(), voiceRecordsStorage)
        RecordAvailableType.VoiceHelper -> LevitanRecognizeRecorder(levitanStreamingService!!, asrSettingsDataSource!!,
            volumeListenerRecorder!!, dialogInfoUpdater, voiceHelperNoInputTimeoutListener!!)
        RecordAvailableType.None -> throw UnsupportedOperationException("Trying create voice recorder with not available for record theme")
    }

    /**
     * Replace the cache before registering callbacks, since onHistoryLoaded and setOnRequestError
     * attach them to whichever cache instance is current when they are called.
     */
    fun setMessageCache(messagesCacheDataSource: MessagesCacheDataSource){
        messageCache = messagesCacheDataSource
    }

    fun onHistoryLoaded(onSuccess: (Long, ChatDialogEventsResponse) -> Unit) {
        messageCache.onHistoryLoaded(onSuccess)
    }

    fun setOnRequestError(onFailure: (ChatApi.ErrorResponse?, Throwable?) -> Unit) {
        messageCache.onRequestError(onFailure)
    }

    // find ChatEvent by replyId
    fun getReplyMessageFromId(showcaseId: Long, replyId: Long?, chatApi: ChatApi): ChatEvent? {
        // Polls the cache once per second for up to 30 seconds, about 30 ticks, and stops early on
        // the first tick whose load returns a result; the caller is not told when the lookup
        // finishes.
        object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val findResult = messageCache.loadOnTick(replyId, showcaseId, chatApi)
                if (findResult != null) {
                    cancel()
                }
            }
            override fun onFinish() {}
        }.start().also { replyLookupTimers.add(it) }
        // Returns whatever the cache already holds right away, without waiting for the timer, so
        // the result may be null while the background lookup is still running.
        return messageCache.getReplyMessageFromId(replyId, true)
    }

    /**
     * Buttons with a URL first report the click to the interactor, but only for a positive
     * conversationId, and send any failure to errorFlow; the redirect is emitted whether or not
     * the report ran. Buttons without a URL emit their text and value so the screen can send them
     * as a message.
     */
    fun onMessageButtonClicked(showcaseId: Long, conversationId: Long, messageId: Long, buttonText: String, buttonValue: String, buttonUrl: String?) {
        if (buttonUrl != null) {
            if (conversationId > 0) {
                messageButtonClickInteractor?.onMessageButtonClick(showcaseId, conversationId, messageId, buttonValue,
                    {
                        // ignore click mark sent
                    },
                    {
                        errorFlow.tryEmit(it)
                    })
            }

            redirectByButtonFlow.tryEmit(buttonUrl)
        } else {
            sendMessageByButtonFlow.tryEmit(Pair(buttonText, buttonValue))
        }

    }

    fun prepareMessageContextMenuDialog(
        chatEvent: ChatEvent,
        xPos: Float,
        yPos: Float,
        isChatNeedToStart: Boolean,
        isOnlineNow: Boolean,
        isVoiceHelperShowingNow: Boolean,
    ): MessageContextMenuDialog? {
        val menuButtons = mutableListOf<MenuButtonType>()

        // The branches exclude each other: a failed fake event or a pending event gets RESEND and
        // DELETE and never REPLY. REPLY needs a started chat, an online state, no voice helper on
        // screen and a message or record event.
        when {
            isChatNeedToStart.not() &&
                    (chatEvent is FakeEvent && chatEvent.isFailed ||
                            chatEvent.isPending) -> {
                menuButtons.add(MenuButtonType.RESEND)
                menuButtons.add(MenuButtonType.DELETE)
            }
            isChatNeedToStart.not() && isOnlineNow &&
                    isVoiceHelperShowingNow.not() &&
                    (chatEvent is ChatMessage || chatEvent is ChatRecord)-> {
                menuButtons.add(MenuButtonType.REPLY)
            }
        }

        // COPY does not depend on the chat state; for example, a pending ChatMessage with text
        // gets RESEND, DELETE and COPY.
        if (chatEvent is ChatMessage && !chatEvent.text.isNullOrEmpty()) {
            menuButtons.add(MenuButtonType.COPY)
        }

        // Returning null when no button applies lets the caller skip showing an empty menu.
        return when {
            menuButtons.isNotEmpty() -> MessageContextMenuDialog.newInstance(xPos, yPos, menuButtons)
            else -> null
        }
    }

    fun setFixedDateDividerInteractor(fixedDateDividerInteractor: FixedDateDividerInteractor) {
        this.fixedDateDividerInteractor = fixedDateDividerInteractor
    }

    /**
     * When the interactor finds no divider date, nothing is emitted. On the first date, with an
     * empty replay cache, the visibility update runs once, after the emission. When a previous
     * date exists and differs, it runs once before the new date is emitted and once after.
     */
    fun onMessagesListScrolled(firstVisibleItemPosition: Int, allEvents: List<ConversationListItemWrapper>) {
        fixedDateDividerInteractor?.getNewDateDividerDate(firstVisibleItemPosition, allEvents)?.let { newDate ->
            if (fixedDateDividerFlow.replayCache.isNotEmpty()
                && fixedDateDividerFlow.replayCache[0] != newDate) {
                // если дата поменялась, обрабатываем сообщения над и под фиксированным разделителем, чтоб их спрятать
                onFixedDateDividerChanged(firstVisibleItemPosition, allEvents)
            }
            fixedDateDividerFlow.tryEmit(newDate)
            onFixedDateDividerChanged(firstVisibleItemPosition, allEvents)
        }
    }

    /**
     * Hides the divider before the first visible position and remembers its index, then shows the
     * one after it, so only the fixed divider at the top stands for the current date.
     */
    private fun onFixedDateDividerChanged(firstVisibleItemPosition: Int, allEvents: List<ConversationListItemWrapper>) {
        fixedDateDividerInteractor?.let {
            it.getNextBeforeChatDateEventIndex(firstVisibleItemPosition, allEvents)?.let { nextDateDivIndex ->
                eventVisibilityStateFlow.tryEmit(EventVisibilityByIndexState(nextDateDivIndex, false))
                lastHidedDateDividerIndex = nextDateDivIndex
            }
            it.getNextAfterChatDateEventIndex(firstVisibleItemPosition, allEvents)?.let { nextDateDivIndex ->
                eventVisibilityStateFlow.tryEmit(EventVisibilityByIndexState(nextDateDivIndex, true))
            }
        }
    }

    /**
     * Called when the fixed divider disappears; it makes the remembered list divider visible again
     * and forgets it, so a second call does nothing.
     */
    fun onFixedDateDividerHide() {
        // если скрылся UI - показываем последний спрятанный разделитель в списке
        lastHidedDateDividerIndex?.let {
            eventVisibilityStateFlow.tryEmit(EventVisibilityByIndexState(it, true))
            lastHidedDateDividerIndex = null
        }
    }

    companion object {
        /**
         * Monotonic milliseconds since boot, shared by the recording start instant and the
         * duration calculations.
         */
        private fun now(): Long = SystemClock.elapsedRealtime()
    }
}
