/*
 * Feeds a RecyclerView chat transcript from a list of ChatEvent objects plus four optional service
 * rows: a history header before the events and, after them, a welcome footer, an offline-mode
 * notice and an error notice. showChatEvents copies the incoming events, optionally inserts date
 * dividers, drops events with nothing to show, wraps every row in ConversationListItemWrapper and
 * hands the list to an AsyncListDiffer, which works out the row changes. Each row's view type is
 * an integer built by binderId, and the same integer keys the binder that creates and fills that
 * row's views. The set* methods change a service row and then rebuild the list from the snapshot
 * of the last shown events.
 */
package ru.weldalix.chat.chatsdk.ui.conversation

import android.app.Activity
import android.text.TextUtils
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import java.util.Calendar
import java.util.Collections

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemManager
import ru.weldalix.chat.chatsdk.chatapi.config.RetrofitConfig
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection.FROM_VISITOR
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection.NONE
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection.TO_VISITOR
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcase
import ru.weldalix.chat.chatsdk.controller.file.FileController
import ru.weldalix.chat.chatsdk.model.errors.ChatError
import ru.weldalix.chat.chatsdk.model.event.ChatDate
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.model.event.ChatEvent.EventType
import ru.weldalix.chat.chatsdk.model.event.ChatMessage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithDetails
import ru.weldalix.chat.chatsdk.model.event.ChatRecord
import ru.weldalix.chat.chatsdk.model.event.ChatSystemEvent
import ru.weldalix.chat.chatsdk.ui.BaseBinder
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationListItemWrapper.Type
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatDateBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatEventAgentHandlingBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatEventAssignBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatEventRatingBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatEventResolveBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatEventRoutingBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatMessageBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatMessageWithAttachmentBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatMessageWithButtonsBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatMessageWithDetailsBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatMessageWithImageBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatMessageWithLocationResponseBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatMessageWithRequestLocationBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatMessageWithTooltipBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatOfflineModeBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatRecordBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatSystemEventBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ErrorBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.FooterBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.HeaderBinder
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithDetailsHolder
import ru.weldalix.chat.chatsdk.ui.conversation.holder.RecordHolder
import ru.weldalix.chat.chatsdk.ui.conversation.items.ErrorItem
import ru.weldalix.chat.chatsdk.ui.conversation.items.FooterItem
import ru.weldalix.chat.chatsdk.ui.conversation.items.HeaderItem
import ru.weldalix.chat.chatsdk.ui.conversation.items.OfflineModeItem
import ru.weldalix.chat.chatsdk.ui.presentation.audioplayer.list.PlayListItemRecordLoaderFactory
import ru.weldalix.chat.chatsdk.util.Utils

class ConversationAdapter(
    activityContext: Activity,
    eventListener: (ImageView, String) -> Unit,
    private val chatShowcase: ChatShowcase,
    fileController: FileController,
    playListItemManager: PlayListItemManager,
    playListItemRecordLoaderFactory: PlayListItemRecordLoaderFactory,
    onChatMessageClick: ((ChatEvent, Float, Float) -> Unit)?,
    getReplyMessageLoaded: ((ChatReplyRequest) -> ChatEvent?)?,
    setReplyMessageFocused: ((ChatReplyRequest) -> Unit)?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
    /**
     * View-type id to binder. Keys come from binderId, so onCreateViewHolder and onBindViewHolder
     * find the binder through the integer that getItemViewType returns for the row.
     */
    private val binderMap = SparseArray<BaseBinder<*, *>>()
    
    /**
     * The four service items are single instances kept for the adapter's lifetime; their flags and
     * texts are changed in place by the setters, and showChatEvents wraps them again on every
     * rebuild.
     */
    private val headerItem = HeaderItem()
    private val footerItem = FooterItem()
    private val errorItem = ErrorItem()
    private val offlineModeItem = OfflineModeItem()
    /**
     * When true, showChatEvents puts a date divider between every two neighbouring non-date
     * events, whatever their days.
     */
    private val isDateDividerInDebugMode = Utils.isDateDividerInDebugMode(activityContext)
    /**
     * Read-only view of the events last passed to the differ: the copies, any inserted date
     * dividers, and no blank events. The setters feed it back into showChatEvents to rebuild the
     * list with a changed service row.
     */
    private var chatEventsSnapshot: List<ChatEvent> = listOf()

    private val listDiffer = AsyncListDiffer(
        AdapterListUpdateCallback(this),
        AsyncDifferConfig
            .Builder(
                object : DiffUtil.ItemCallback<ConversationListItemWrapper>() {
                    // Decides whether two rows are the same entry, which controls whether the
                    // differ reports a move or change instead of a remove and insert.
                    override fun areItemsTheSame(
                        oldItem: ConversationListItemWrapper,
                        newItem: ConversationListItemWrapper,
                    ): Boolean {
                        // The same wrapper instance is always the same item.
                        if (oldItem === newItem) {
                            return true
                        }

                        // Events match on id alone, so an event whose content changed but whose id
                        // stayed the same is reported as a change of that row rather than a new
                        // row.
                        if (oldItem.type == ConversationListItemWrapper.Type.ChatEvent &&
                            newItem.type == ConversationListItemWrapper.Type.ChatEvent
                        ) {
                            return (oldItem.item as ChatEvent).id == (newItem.item as ChatEvent).id
                        }

                        // Error rows match when their messages are equal; two null messages also
                        // match.
                        if (oldItem.type == ConversationListItemWrapper.Type.Error &&
                            newItem.type == ConversationListItemWrapper.Type.Error
                        ) {
                            val oldErrorMessage = (oldItem.item as ErrorItem).errorMessage
                            val newErrorMessage = (newItem.item as ErrorItem).errorMessage

                            return if (oldErrorMessage == null) {
                                newErrorMessage == null
                            } else {
                                oldErrorMessage == newErrorMessage
                            }
                        }

                        // Offline-mode rows follow the same rule as error rows, comparing their
                        // message texts.
                        if (oldItem.type == ConversationListItemWrapper.Type.OfflineMode &&
                            newItem.type == ConversationListItemWrapper.Type.OfflineMode
                        ) {
                            val oldOfflineModeMessage = (oldItem.item as OfflineModeItem).offlineModeMessage
                            val newOfflineModeMessage = (newItem.item as OfflineModeItem).offlineModeMessage

                            return if (oldOfflineModeMessage == null) {
                                newOfflineModeMessage == null
                            } else {
                                oldOfflineModeMessage == newOfflineModeMessage
                            }
                        }

                        // Every other pair returns false, including pairs of different types and
                        // header or footer wrappers that are not the same instance.
                        return false
                    }

                    override fun areContentsTheSame(
                        oldItem: ConversationListItemWrapper,
                        newItem: ConversationListItemWrapper,
                    ): Boolean {
                        // Content equality rests on the wrapper's equals; a false result makes the
                        // differ rebind the row.
                        return oldItem.equals(newItem)
                    }
                },
            ).build(),
    )

    /**
     * The list the adapter is currently showing. AsyncListDiffer computes the diff on a background
     * thread, so after submitList this still returns the previous list until the result is
     * applied.
     */
    val currentList: List<ConversationListItemWrapper> get() = listDiffer.currentList

    /**
     * Theme flag; when true showChatEvents inserts date dividers, and the message binders receive
     * the same flag.
     */
    private val areMessagesGroupedByDate =
        Utils.getBooleanFromTheme(activityContext, R.attr.nchat_are_messages_grouped_by_date)

    private var historyButtonClickListener: View.OnClickListener? = null
    /**
     * Arguments are message id, button text, button value and an optional url, in the order
     * onMessageButtonClick passes them.
     */
    private var buttonListener: ((Long, String, String, String?) -> Unit)? = null
    private var replyOnClickListener: ((ChatEvent) -> Unit)? = null
    private var messageShownListener: MessageShownListener? = null
    private var locationShareClickListener: LocationShareClickListener? = null

    /**
     * Kept in its own field as well as in binderMap because showChatEvents calls prepare on it and
     * onViewRecycled hands record holders to it.
     */
    private val chatRecordBinder: ChatRecordBinder

    /**
     * Builds one binder per supported view type. Each operator/visitor pair uses the same binder
     * class with fromOperator flipped, so the two directions get separate view types and separate
     * binder instances.
     */
    init {
        val isTimeStatusInsideBubble = Utils.getBooleanFromTheme(
            activityContext,
            R.attr.nchat_is_time_status_inside_bubble,
        )
        val isOperatorNameInsideBubble = Utils.getBooleanFromTheme(
            activityContext,
            R.attr.nchat_is_operator_name_inside_bubble,
        )
        // Stable ids are off; row identity is decided by the differ's areItemsTheSame instead.
        setHasStableIds(false)
        // Picasso loads images through the same OkHttpClient as the chat API. One instance serves
        // every adapter.
        val picasso = RetrofitConfig.getPicasso(activityContext)

        // Non-event rows are keyed by their Type alone.
        binderMap.put(binderId(Type.Header),
            HeaderBinder(activityContext))
        binderMap.put(binderId(Type.Footer),
            FooterBinder(activityContext))
        binderMap.put(binderId(Type.Error),
            ErrorBinder(activityContext))
        binderMap.put(binderId(Type.OfflineMode),
            ChatOfflineModeBinder(activityContext))
        // The reply callbacks are nullable, so each binder gets a wrapping lambda that returns
        // null, or does nothing, when the callback is absent.
        binderMap.put(binderId(EventType.MESSAGE, TO_VISITOR), ChatMessageBinder(
            activityContext,
            fileController.config,
            picasso,
            fileController = fileController,
            isTimeStatusInsideBubble = isTimeStatusInsideBubble,
            fromOperator = true,
            isOperatorNameInsideBubble = isOperatorNameInsideBubble,
            areMessagesGroupedByDate = areMessagesGroupedByDate,
            onMessageClick = onChatMessageClick,
            getReplyMessageLoaded = { getReplyMessageLoaded?.invoke(it) },
            setReplyMessageFocused = { setReplyMessageFocused?.invoke(it) },
        ))
        binderMap.put(binderId(EventType.MESSAGE_ATTACHMENT_FILE, TO_VISITOR), ChatMessageWithAttachmentBinder(
            activityContext,
            fileController.config,
            picasso,
            fileController = fileController,
            isTimeStatusInsideBubble = isTimeStatusInsideBubble,
            fromOperator = true,
            isOperatorNameInsideBubble = isOperatorNameInsideBubble,
            areMessagesGroupedByDate = areMessagesGroupedByDate,
            onMessageClick = onChatMessageClick,
            getMessageLoaded = { getReplyMessageLoaded?.invoke(it) },
            setReplyMessageFocused = { setReplyMessageFocused?.invoke(it) },
        ))
        binderMap.put(binderId(EventType.MESSAGE_ATTACHMENT_IMAGE, TO_VISITOR), ChatMessageWithImageBinder(
            activityContext,
            eventListener,
            fileController.config,
            picasso,
            fileController = fileController,
            isTimeStatusInsideBubble = isTimeStatusInsideBubble,
            fromOperator = true,
            isOperatorNameInsideBubble = isOperatorNameInsideBubble,
            areMessagesGroupedByDate = areMessagesGroupedByDate,
            onMessageClick = onChatMessageClick,
            getMessageLoaded = { getReplyMessageLoaded?.invoke(it) },
            setReplyMessageFocused = { setReplyMessageFocused?.invoke(it) },
        ))
        binderMap.put(binderId(EventType.MESSAGE, FROM_VISITOR), ChatMessageBinder(
            activityContext,
            fileController.config,
            picasso,
            fileController = fileController,
            isTimeStatusInsideBubble = isTimeStatusInsideBubble,
            fromOperator = false,
            isOperatorNameInsideBubble = isOperatorNameInsideBubble,
            areMessagesGroupedByDate = areMessagesGroupedByDate,
            onMessageClick = onChatMessageClick,
            getReplyMessageLoaded = { getReplyMessageLoaded?.invoke(it) },
            setReplyMessageFocused = { setReplyMessageFocused?.invoke(it) },
        ))
        binderMap.put(binderId(EventType.MESSAGE_ATTACHMENT_FILE, FROM_VISITOR), ChatMessageWithAttachmentBinder(
            activityContext,
            fileController.config,
            picasso,
            fileController = fileController,
            isTimeStatusInsideBubble = isTimeStatusInsideBubble,
            fromOperator = false,
            isOperatorNameInsideBubble = isOperatorNameInsideBubble,
            areMessagesGroupedByDate = areMessagesGroupedByDate,
            onMessageClick = onChatMessageClick,
            getMessageLoaded = { getReplyMessageLoaded?.invoke(it) },
            setReplyMessageFocused = { setReplyMessageFocused?.invoke(it) },
        ))
        binderMap.put(binderId(EventType.MESSAGE_ATTACHMENT_IMAGE, FROM_VISITOR), ChatMessageWithImageBinder(
            activityContext,
            eventListener,
            fileController.config,
            picasso,
            fileController = fileController,
            isTimeStatusInsideBubble = isTimeStatusInsideBubble,
            fromOperator = false,
            isOperatorNameInsideBubble = isOperatorNameInsideBubble,
            areMessagesGroupedByDate = areMessagesGroupedByDate,
            onMessageClick = onChatMessageClick,
            getMessageLoaded = { getReplyMessageLoaded?.invoke(it) },
            setReplyMessageFocused = { setReplyMessageFocused?.invoke(it) },
        ))
        // Button clicks go through onMessageButtonClick, which reads buttonListener at click time,
        // so a listener set with setButtonListener after construction still receives them.
        binderMap.put(binderId(EventType.MESSAGE_BUTTONS, TO_VISITOR), ChatMessageWithButtonsBinder(
            activityContext,
            fileController.config,
            picasso,
            buttonClickListener = { messageId, buttonText, buttonValue, url ->
                onMessageButtonClick(messageId, buttonText, buttonValue, url)
            },
            fileController = fileController,
            isTimeStatusInsideBubble = isTimeStatusInsideBubble,
            fromOperator = true,
            isOperatorNameInsideBubble = isOperatorNameInsideBubble,
            areMessagesGroupedByDate = areMessagesGroupedByDate,
            onMessageClick = onChatMessageClick,
            getMessageLoaded = { getReplyMessageLoaded?.invoke(it) },
            setReplyMessageFocused = { setReplyMessageFocused?.invoke(it) },
        ))
        // Flips isExpanded on the bound message object itself and then calls notifyDataSetChanged,
        // which rebinds every row; the differ is not involved because no new list is submitted.
        binderMap.put(binderId(EventType.MESSAGE_DETAILS, TO_VISITOR), ChatMessageWithDetailsBinder(
            activityContext,
            fileController.config,
            picasso,
            { holder: MessageWithDetailsHolder, chatMessageWithDetails: ChatMessageWithDetails ->
                val isExpanded: Boolean = chatMessageWithDetails.isExpanded
                holder.setExpand(isExpanded)
                chatMessageWithDetails.isExpanded = !isExpanded
                notifyDataSetChanged()
            },
            fileController = fileController,
            isTimeStatusInsideBubble = isTimeStatusInsideBubble,
            fromOperator = true,
            isOperatorNameInsideBubble = isOperatorNameInsideBubble,
            areMessagesGroupedByDate = areMessagesGroupedByDate,
            onMessageClick = onChatMessageClick,
            getMessageLoaded = { getReplyMessageLoaded?.invoke(it) },
            setReplyMessageFocused = { setReplyMessageFocused?.invoke(it) },
        ))
        binderMap.put(binderId(EventType.MESSAGE_TOOLTIP, TO_VISITOR), ChatMessageWithTooltipBinder(
            activityContext,
            fileController.config,
            picasso,
            fileController = fileController,
            isTimeStatusInsideBubble = isTimeStatusInsideBubble,
            fromOperator = true,
            isOperatorNameInsideBubble = isOperatorNameInsideBubble,
            areMessagesGroupedByDate = areMessagesGroupedByDate,
            onMessageClick = onChatMessageClick,
            getMessageLoaded = { getReplyMessageLoaded?.invoke(it) },
            setReplyMessageFocused = { setReplyMessageFocused?.invoke(it) },
        ))
        // Routing, assign, resolve and agent-handling rows show a fixed text from chatShowcase;
        // isBlankEvent drops these events when that text is empty, so their binders never see
        // them.
        binderMap.put(binderId(EventType.ROUTING, NONE), ChatEventRoutingBinder(
            activityContext,
            chatShowcase.routeText,
        ))
        // The share action goes through onLocationShareClick, which reads
        // locationShareClickListener at click time.
        binderMap.put(binderId(EventType.MESSAGE_REQUEST_LOCATION, TO_VISITOR), ChatMessageWithRequestLocationBinder(
            activityContext,
            fileController.config,
            picasso,
            fileController = fileController,
            onLocationShareClick = { onLocationShareClick() },
            fromOperator = true,
            isTimeStatusInsideBubble = isTimeStatusInsideBubble,
            isOperatorNameInsideBubble = isOperatorNameInsideBubble,
            areMessagesGroupedByDate = areMessagesGroupedByDate,
            onMessageClick = onChatMessageClick,
            getMessageLoaded = { getReplyMessageLoaded?.invoke(it) },
            setReplyMessageFocused = { setReplyMessageFocused?.invoke(it) },
        ))
        // Location responses are registered only for FROM_VISITOR, location requests only for
        // TO_VISITOR.
        binderMap.put(binderId(EventType.MESSAGE_LOCATION_RESPONSE, FROM_VISITOR), ChatMessageWithLocationResponseBinder(
            activityContext,
            fileController.config,
            picasso,
            fileController,
            fromOperator = false,
            isTimeStatusInsideBubble = isTimeStatusInsideBubble,
            areMessagesGroupedByDate = areMessagesGroupedByDate,
            onMessageClick = onChatMessageClick,
            getMessageLoaded = { getReplyMessageLoaded?.invoke(it) },
            setReplyMessageFocused = { setReplyMessageFocused?.invoke(it) },
        ))
        binderMap.put(binderId(EventType.ASSIGN, NONE), ChatEventAssignBinder(
            activityContext,
            chatShowcase.assignText,
        ))
        binderMap.put(binderId(EventType.RESOLVE, NONE), ChatEventResolveBinder(
            activityContext,
            chatShowcase.resolveText,
        ))
        // Ratings are registered only with the FROM_VISITOR direction.
        binderMap.put(binderId(EventType.RATING, FROM_VISITOR), ChatEventRatingBinder(activityContext))
        binderMap.put(binderId(EventType.AGENT_HANDLING, NONE), ChatEventAgentHandlingBinder(
            activityContext,
            chatShowcase.agentHandlingText,
        ))
        // System and date rows use the NONE direction; the date dividers inserted by
        // showChatEvents are rendered by the DATE binder.
        binderMap.put(binderId(EventType.SYSTEM, NONE), ChatSystemEventBinder(activityContext))
        binderMap.put(binderId(EventType.DATE, NONE), ChatDateBinder(activityContext))
        // Records are registered only for FROM_VISITOR; this binder also receives the playlist
        // manager and loader factory.
        chatRecordBinder = ChatRecordBinder(activityContext,
            playListItemManager,
            playListItemRecordLoaderFactory,
            onChatMessageClick,
            picasso,
            fileController,
            getReplyMessageLoaded = { getReplyMessageLoaded?.invoke(it) },
            setReplyMessageFocused = { setReplyMessageFocused?.invoke(it) },
        )
        binderMap.put(binderId(EventType.RECORD, FROM_VISITOR), chatRecordBinder)
    }

    /**
     * Rebuilds the whole row list from chatEvents and the current service-item flags and submits
     * it to the differ. The order is header, events, footer, offline notice, error notice.
     */
    fun showChatEvents(chatEvents: List<ChatEvent>) {
        // The field is set to a read-only view before the loop fills the backing list, so after
        // the loop it holds every kept event.
        val chatEventsSnapshot = mutableListOf<ChatEvent>()
        this.chatEventsSnapshot = Collections.unmodifiableList(chatEventsSnapshot)
        // Only an initial capacity; the list grows past it when dates or service rows are added.
        val items = ArrayList<ConversationListItemWrapper>(chatEvents.size + 3)
        val chatEventsWithDates: List<ChatEvent> = if (areMessagesGroupedByDate) {
            val addedChatEventsWithDates: MutableList<ChatEvent> = ArrayList(chatEvents)
            // Index of the last pair's first element. Empty input gives -1 and one event gives 0,
            // so the loop is skipped in both cases.
            var listSize = addedChatEventsWithDates.size - 1
            var i = 0
            // Insert a date divider between neighbouring events that fall on different days
            while (listSize > 0 && i < listSize) {
                val event1 = addedChatEventsWithDates[i]
                val event2 = addedChatEventsWithDates[i + 1]
                // Pairs where either side is already a date are left alone. Rebuilding from
                // chatEventsSnapshot, which already holds dividers, therefore does not add a
                // second divider.
                if (event2.type != EventType.DATE && event1.type != EventType.DATE) {
                    val eventCalendar1 = Calendar.getInstance()
                    eventCalendar1.time = addedChatEventsWithDates[i].eventTimestamp
                    val eventCalendar2 = Calendar.getInstance()
                    eventCalendar2.time = addedChatEventsWithDates[i + 1].eventTimestamp
                    // Days are compared by year and day of year in the device's default time zone,
                    // from Calendar.getInstance.
                    if (isDateDividerInDebugMode) {
                        // The divider takes the later event's timestamp. ++i steps over the
                        // inserted divider and ++listSize accounts for the longer list.
                        addedChatEventsWithDates.add(i + 1, ChatDate(event2.eventTimestamp))
                        ++i
                        ++listSize
                    } else if (eventCalendar1[Calendar.YEAR] != eventCalendar2[Calendar.YEAR] ||
                        eventCalendar1[Calendar.DAY_OF_YEAR] != eventCalendar2[Calendar.DAY_OF_YEAR]
                    ) {
                        addedChatEventsWithDates.add(i + 1, ChatDate(event2.eventTimestamp))
                        ++i
                        ++listSize
                    }
                }
                // Example: A and B on day 1, C on day 2, so listSize is 2. At i=0 A and B share a
                // day. At i=1 a divider is inserted before C, i becomes 2 and listSize 3, then i
                // becomes 3 and the loop ends, giving A, B, divider, C.
                ++i
            }
            // A divider dated from the first event is put at the top unless one is already there.
            // In the example this gives divider, A, B, divider, C.
            if (addedChatEventsWithDates.isNotEmpty() && addedChatEventsWithDates[0] !is ChatDate) {
                val eventsWithFirstDate: MutableList<ChatEvent> = ArrayList()
                eventsWithFirstDate.add(ChatDate(addedChatEventsWithDates[0].eventTimestamp))
                eventsWithFirstDate.addAll(addedChatEventsWithDates)
                eventsWithFirstDate
            } else {
                addedChatEventsWithDates
            }
        } else {
            chatEvents
        }
        // The header row appears only while history is available.
        if (headerItem.isHistoryAvailable) {
            items.add(ConversationListItemWrapper(headerItem))
        }
        var previousChatEvent: ChatEvent? = null
        for (sourceEvent: ChatEvent in chatEventsWithDates) {
            try {
                // The isSameOperatorAgain flag is written on the object that clone returns, and
                // that object is what gets stored and shown.
                val chatEvent = sourceEvent.clone() as ChatEvent
                // The later is-checks and casts depend on the clone having the source's exact
                // class.
                if (chatEvent.javaClass != sourceEvent.javaClass) {
                    throw RuntimeException("Assume clone return same class")
                }
                // previousChatEvent is the last kept event, which can be a date divider when
                // grouping is on.
                if (chatEvent is ChatMessage) {
                    chatEvent.isSameOperatorAgain =
                        isSameOperatorAgain(previousChatEvent, chatEvent)
                }
                // A blank event gets no row, stays out of the snapshot and does not become
                // previousChatEvent, so grouping compares across it.
                if (!isBlankEvent(chatEvent)) {
                    chatEventsSnapshot.add(chatEvent)
                    items.add(ConversationListItemWrapper(chatEvent))
                    previousChatEvent = chatEvent
                }
            } catch (e: CloneNotSupportedException) {
                // CloneNotSupportedException is rethrown unchecked, which aborts the whole
                // rebuild.
                throw RuntimeException(e)
            }
        }
        // Service rows after the events come in a fixed order: welcome footer, offline notice,
        // error notice.
        if (footerItem.isShowWelcomeMessage) {
            items.add(ConversationListItemWrapper(footerItem))
        }
        if (offlineModeItem.isShowOfflineModeMessage) {
            items.add(ConversationListItemWrapper(offlineModeItem))
        }
        if (errorItem.isShowErrorMessage) {
            items.add(ConversationListItemWrapper(errorItem))
        }
        // The record binder gets the records of this list before the differ applies it.
        chatRecordBinder.prepare(chatEventsSnapshot.filterIsInstance<ChatRecord>())
        // The differ diffs against the current list and sends the resulting change notifications
        // to this adapter through AdapterListUpdateCallback.
        listDiffer.submitList(items)
    }

    /**
     * True when the row would have no text: the four showcase event types check their showcase
     * text, and system events check their own text.
     */
    private fun isBlankEvent(chatEvent: ChatEvent): Boolean =
        when (chatEvent.type) {
            EventType.ASSIGN -> TextUtils.isEmpty(chatShowcase.assignText)
            EventType.RESOLVE -> TextUtils.isEmpty(chatShowcase.resolveText)
            EventType.ROUTING -> TextUtils.isEmpty(chatShowcase.routeText)
            EventType.AGENT_HANDLING -> TextUtils.isEmpty(chatShowcase.agentHandlingText)
            EventType.SYSTEM -> TextUtils.isEmpty((chatEvent as ChatSystemEvent).text)
            else -> false
        }

    fun isErrorAvailable(): Boolean = errorItem.isShowErrorMessage

    /**
     * SparseArray returns null for an unregistered key, so every view type getItemViewType can
     * produce must have a binder put in init.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return binderMap[viewType].newViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Reads from the differ's list, the same one getItemCount and getItemViewType use, so
        // position and view type stay consistent.
        val item: ConversationListItemWrapper = listDiffer.currentList[position]
        // The binder for this view type is the one that created the holder, so treating the holder
        // and item as its generic types holds as long as each wrapper's item class matches its
        // binder.
        @Suppress("UNCHECKED_CAST") val binder = binderMap[holder.itemViewType] as BaseBinder<RecyclerView.ViewHolder, Any>
        binder.bindViewHolder(holder, item.item, position)
        // The listener is called on every bind of an event row, including rebinds after scrolling
        // or notify calls.
        if (item.type == Type.ChatEvent && messageShownListener != null) {
            val e: ChatEvent = item.item as ChatEvent
            messageShownListener?.onMessageShown(e)
        }
    }

    /**
     * Events are typed by their event type and direction; every other row is typed by its Type
     * alone.
     */
    override fun getItemViewType(position: Int): Int {
        val item = listDiffer.currentList[position]
        return if (item.type == Type.ChatEvent) {
            val chatEvent: ChatEvent = item.item as ChatEvent
            binderId(Type.ChatEvent, chatEvent.type, chatEvent.direction)
        } else {
            binderId(item.type)
        }
    }

    override fun getItemCount(): Int {
        return listDiffer.currentList.size
    }

    /**
     * Only record holders are handed to the record binder; other holders need no work on
     * recycling.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is RecordHolder) {
            chatRecordBinder.onViewRecycled(holder)
        }
    }

    /**
     * Each setter changes one service item and rebuilds from chatEventsSnapshot, which reruns
     * grouping, copying and same-operator marking over the events shown last.
     */
    fun setHistoryAvailable(historyAvailable: Boolean) {
        headerItem.isHistoryAvailable = historyAvailable

        showChatEvents(chatEventsSnapshot)
    }

    fun setInlinePrechat(show: Boolean, text: String?) {
        footerItem.isShowWelcomeMessage = show
        footerItem.welcomeMessage = text

        showChatEvents(chatEventsSnapshot)
    }

    fun setErrorMessage(message: ChatError?) {
        errorItem.setErrorMessage(message)

        showChatEvents(chatEventsSnapshot)
    }

    fun setOfflineModeMessage(message: String?) {
        offlineModeItem.offlineModeMessage = message

        showChatEvents(chatEventsSnapshot)
    }

    /**
     * Read by onMessageButtonClick when a message button is clicked; null means clicks are
     * ignored.
     */
    fun setButtonListener(buttonListener: ((Long, String, String, String?) -> Unit)?) {
        this.buttonListener = buttonListener
    }

    fun setOnHistoryButtonClickListener(clickListener: View.OnClickListener?) {
        historyButtonClickListener = clickListener
    }

    fun setReplyListener(replyListener: ((ChatEvent) -> Unit)?) {
        replyOnClickListener = replyListener
    }

    private fun onReplyListener(chatEvent: ChatEvent) {
        replyOnClickListener?.invoke(chatEvent)
    }

    /**
     * Receives clicks from the buttons binder and forwards them to buttonListener, if one is set.
     */
    fun onMessageButtonClick(messageId: Long, buttonText: String, buttonValue: String, url: String?) {
        buttonListener?.invoke(messageId, buttonText, buttonValue, url)
    }

    /**
     * Receives share clicks from the location-request binder and forwards them to
     * locationShareClickListener, if one is set.
     */
    fun onLocationShareClick() {
        locationShareClickListener?.onLocationShareClicked()
    }

    fun setMessageShownListener(messageShownListener: MessageShownListener?) {
        this.messageShownListener = messageShownListener
    }

    fun setLocationShareClickListener(locationShareClickListener: LocationShareClickListener?) {
        this.locationShareClickListener = locationShareClickListener
    }

    /**
     * True only when both messages are TO_VISITOR, the previous event is a ChatMessage, both have
     * an account, and the account ids are equal. Every other case returns false.
     */
    private fun isSameOperatorAgain(previousChatEvent: ChatEvent?, currentMessage: ChatMessage): Boolean {
        if (previousChatEvent == null) {
            return false
        }
        if (currentMessage.direction !== TO_VISITOR || previousChatEvent.direction !== TO_VISITOR) {
            return false
        }
        if (currentMessage.account == null) {
            return false
        }
        val currentMessageAccount = currentMessage.account
        if (previousChatEvent !is ChatMessage) {
            return false
        }
        if (previousChatEvent.account == null) {
            return false
        }
        val previousMessageAccount = previousChatEvent.account
        // Both accounts were checked for null above, so the non-null assertions pass here.
        return previousMessageAccount!!.accountId == currentMessageAccount!!.accountId
    }

    /**
     * eventIndex is an adapter position, so it counts the header row when that is shown. Only the
     * upper bound is checked.
     */
    fun changeChatEventVisibility(eventIndex: Int, isVisible: Boolean) {
        if (currentList.size > eventIndex) {
            val item = currentList[eventIndex]
            if (item.type == Type.ChatEvent && item.item is ChatEvent) {
                (item.item as ChatEvent).isVisibleInHistory = isVisible
                // The flag is changed in place on the listed event, so the row is refreshed
                // directly instead of through the differ.
                notifyItemChanged(eventIndex)
            }
        }
    }

    /**
     * Called each time a chat event row is bound.
     */
    fun interface MessageShownListener {
        fun onMessageShown(event: ChatEvent)
    }

    companion object {
        // Non-event items use their own ordinal; event view types are placed after them,
        // with each direction taking its own block of 100
        private fun binderId(
            type: ConversationListItemWrapper.Type,
            subType: EventType? = null,
            subSubType: ChatDialogEventDirection? = null,
        ): Int =
            if (type == Type.ChatEvent) {
                // Event ids start at Type.entries.size, so they never overlap the non-event ids 0
                // to Type.entries.size - 1. Example: direction ordinal 1 and event type ordinal 3
                // give 103 + Type.entries.size. Ids stay distinct only while
                // EventType.entries.size + Type.entries.size is at most 100; past that, one
                // direction's block runs into the next.
                100 * subSubType!!.ordinal + subType!!.ordinal + Type.entries.size
            } else {
                type.ordinal
            }

        /**
         * Shorthand used in init; it gives the same id getItemViewType computes for an event row.
         */
        private fun binderId(eventType: EventType, eventDirection: ChatDialogEventDirection): Int =
            binderId(Type.ChatEvent, eventType, eventDirection)

        /**
         * The header row's view type, Type.Header's ordinal, readable from outside the adapter.
         */
        @JvmField
        val HEADER_VIEW_TYPE = binderId(Type.Header)
    }

}
