/*
 * Binds voice-record chat events into RecordHolder views. Each record is tied to a play list item
 * in the shared PlayListItemManager, and a reply preview is shown when the record answers another
 * message. prepare should run with the current records before binding. It registers new records,
 * reuses items already stored under a record's fakeRecordId, and drops items no record claims.
 * bindViewHolder resolves the item id through recordIdProxyMap, creates an item if it is still
 * missing, hands audio binding to PlayListItemAdapterDelegate, and then fills one reply variant:
 * text, attachment or image.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.IPlayListItem
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemManager
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection
import ru.weldalix.chat.chatsdk.controller.file.FileController
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.model.event.ChatMessage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithAttachment
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithButtons
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithImage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithLocationRequest
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithLocationResponse
import ru.weldalix.chat.chatsdk.model.event.ChatRecord
import ru.weldalix.chat.chatsdk.ui.conversation.PlayListItemAdapterDelegate
import ru.weldalix.chat.chatsdk.ui.conversation.holder.RecordHolder
import ru.weldalix.chat.chatsdk.ui.presentation.audioplayer.list.PlayListItemRecordLoaderFactory
import ru.weldalix.chat.chatsdk.util.Utils

class ChatRecordBinder(
        activityContext: Activity,
        private val playListItemManager: PlayListItemManager,
        private val playListItemRecordLoaderFactory: PlayListItemRecordLoaderFactory,
        onMessageClick: ((ChatEvent, Float, Float) -> Unit)?,
        protected var picasso: Picasso,
        protected val fileController: FileController,
        val getReplyMessageLoaded: ((ChatReplyRequest) -> ChatEvent?)?,
        val setReplyMessageFocused: ((ChatReplyRequest) -> Unit)?,
) : BaseConversationBinder<RecordHolder, ChatRecord>(activityContext) {
    private val TAG: String = javaClass.canonicalName
    private val playListItemAdapterDelegate = PlayListItemAdapterDelegate(ChatEventStatusBinder(activityContext))
    /**
     * Maps a record's own id to the fakeRecordId under which its play list item is already
     * registered. It is rebuilt by every prepare call and read by getPlayListItemId.
     */
    private val recordIdProxyMap: MutableMap<Long, Long> = HashMap()

    private val onMessageHolderClick = onMessageClick

    /**
     * Example: records 5 and 7, where the manager holds an item 100 and record 7 has fakeRecordId
     * 100. Record 5 gets a new item under 5, record 7 is mapped 7 to 100, and any other item in
     * the manager is removed.
     */
    fun prepare(newRecords: List<ChatRecord>) {
        // Clearing first keeps mappings from an earlier list from leaking into this one.
        recordIdProxyMap.clear()
        val presentRecords: MutableSet<Long> = HashSet()
        for (record in newRecords) {
            val recordId = record.id
            if (playListItemManager.contains(recordId)) {
                presentRecords.add(recordId)
            } else {
                val fakeId = record.fakeRecordId
                if (fakeId != null && playListItemManager.contains(fakeId)) {
                    recordIdProxyMap[recordId] = fakeId
                    presentRecords.add(fakeId)
                } else {
                    // A new item is keyed by the record's own id, never by its fake id.
                    add(record)
                    presentRecords.add(recordId)
                }
            }
        }
        for (item in playListItemManager.items) {
            val itemId = item.id
            // An id not collected above belongs to none of the given records, so its item is
            // removed from the manager.
            if (!presentRecords.contains(itemId)) {
                playListItemManager.remove(itemId)
            }
        }
    }

    override fun newViewHolder(parent: ViewGroup): RecordHolder {
        return playListItemAdapterDelegate.onCreateViewHolder(parent)
    }

    override fun bindViewHolder(holder: RecordHolder, chatRecord: ChatRecord, position: Int) {
        // Going through the proxy map lets a record matched to a fake-id item reuse that item
        // instead of getting a duplicate.
        val id = getPlayListItemId(chatRecord)
        var playListItem: IPlayListItem? = playListItemManager[id]
        // This covers a record that prepare did not see; the new item is registered under the
        // record's own id.
        if (playListItem == null) {
            playListItem = add(chatRecord)
        }
        playListItemAdapterDelegate.onBindViewHolder(chatRecord, playListItem!!, holder, onMessageHolderClick)

        // Holders are reused, so every reply view is hidden first. All of them stay hidden when
        // there is no reply, the direction is NONE, or the replied-to event cannot be loaded.
        disableAllReplyViews(holder)

        if (chatRecord.reply != null && chatRecord.reply.direction != ChatDialogEventDirection.NONE) {
            val replyMessage = getReplyMessageLoaded?.invoke(chatRecord.reply)
            // For TO_VISITOR, the name comes from this record's account showName, or the default
            // operator string if that is missing. Any other direction uses the default user name.
            val operatorName = if (chatRecord.reply.direction == ChatDialogEventDirection.TO_VISITOR) {
                chatRecord.account?.showName ?: activityContext.getString(R.string.nchat_reply_operator_default_name)
            } else {
                activityContext.getString(R.string.nchat_reply_user_default_name)
            }

            if (replyMessage != null) {
                // Branches are tried top to bottom, so an event matching both a specific type
                // above and ChatMessage takes the earlier branch.
                when (replyMessage) {
                    is ChatMessageWithImage -> {
                        showImageReply(holder, replyMessage, operatorName)
                    }

                    is ChatMessageWithAttachment -> {
                        showAttachReply(holder, replyMessage, operatorName)
                    }

                    is ChatMessageWithLocationResponse -> {
                        showTextReply(holder, activityContext.getString(R.string.nchat_reply_location_text), operatorName)
                    }

                    is ChatMessageWithLocationRequest -> {
                        showTextReply(holder, activityContext.getString(R.string.nchat_reply_location_text), operatorName)
                    }

                    is ChatMessageWithButtons -> {
                        // Null or empty button text falls back to the generic buttons label.
                        showTextReply(holder, replyMessage.text.let {
                            if (it.isNullOrEmpty()) {
                                activityContext.getString(R.string.nchat_reply_buttons_text)
                            } else {
                                replyMessage.text
                            }
                        }, operatorName)
                    }

                    is ChatRecord -> {
                        showTextReply(holder, activityContext.getString(R.string.nchat_reply_voice_message_text), operatorName)
                    }

                    is ChatMessage -> {
                        showTextReply(holder, replyMessage.text, operatorName)
                    }

                    else -> {
                        showTextReply(holder, activityContext.getString(R.string.nchat_reply_unavailable), operatorName)
                    }
                }
            }

        }
        // The listener is set on every bind, even when the reply views are hidden. A tap passes
        // this record's reply to setReplyMessageFocused.
        holder.replyHolder?.setOnClickListener {
            setReplyMessageFocused?.invoke(chatRecord.reply)
        }
    }

    private fun disableAllReplyViews(holder: RecordHolder) {
        holder.replyHolder?.visibility = View.GONE
        holder.replyTextHolder?.visibility = View.GONE
        holder.replyImageHolder?.visibility = View.GONE
        holder.replyAttachHolder?.visibility = View.GONE
    }

    /**
     * A TextView stays visible only with non-empty text. Null is shown as an empty string and
     * hidden.
     */
    private fun setTextReply(view: TextView, text: String?) {
        view.text = text ?: ""
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The container and the text variant become visible. Each label then hides itself if its
     * string is empty.
     */
    private fun showTextReply(holder: RecordHolder, replyText: String?, operatorName: String?) {
        holder.replyHolder?.visibility = View.VISIBLE
        holder.replyTextHolder?.visibility = View.VISIBLE
        holder.replySimpleTextMessage?.let { setTextReply(it, replyText) }
        holder.replySimpleOperatorName?.let { setTextReply(it, operatorName) }
    }

    private fun showAttachReply(holder: RecordHolder, replyMessage: ChatMessageWithAttachment, operatorName: String?) {
        holder.replyHolder?.visibility = View.VISIBLE
        holder.replyAttachHolder?.visibility = View.VISIBLE

        holder.replyAttachTextMessage?.let {
            // The label is the message text if non-empty, else the file name, else the default
            // attachment string. For example, empty text with file name a.pdf shows a.pdf.
            val text = if (replyMessage.text.isNullOrEmpty()) replyMessage.file?.filename
                    ?: activityContext.getString(R.string.nchat_reply_attach_default_text) else replyMessage.text
            setTextReply(it, text)
        }
        holder.replyAttachOperatorName?.let { setTextReply(it, operatorName) }
    }

    /**
     * Shows a thumbnail of the replied-to image with a progress indicator. The indicator is hidden
     * when Picasso reports success or error.
     */
    private fun showImageReply(holder: RecordHolder, replyMessage: ChatMessageWithImage, operatorName: String?) {
        holder.replyHolder?.visibility = View.VISIBLE
        holder.replyImageHolder?.visibility = View.VISIBLE
        val attachmentURI = replyMessage.file?.getURL(fileController.config, replyMessage.conversationId)
        holder.replyImageWrapper?.visibility = View.VISIBLE
        holder.replyImageAttachmentProgress?.visibility = View.VISIBLE
        holder.replyImageAttachmentProgress?.show()
        try {
            // The image is resized to the pixel size Utils.dp2px gives for 35 on both sides, then
            // center-cropped to fill it.
            val requestCreator = picasso.load(Uri.parse(attachmentURI))
                    .resize(Utils.dp2px(activityContext.resources, 35F).toInt(), Utils.dp2px(activityContext.resources, 35F).toInt())
                    .centerCrop()
            requestCreator.into(holder.replyAttachmentImage, object : Callback {
                override fun onSuccess() = holder.replyImageAttachmentProgress?.hide() ?: Unit
                override fun onError(e: Exception) = holder.replyImageAttachmentProgress?.hide() ?: Unit
            })
        } catch (e: Exception) {
            // If building or starting the load throws, the exception is only logged. The image
            // labels below are still filled.
            Log.w(TAG, e.localizedMessage)
        }

        // Empty or null text is replaced by the default image caption.
        val messageText = if (replyMessage.text.isNullOrEmpty()) activityContext.getString(R.string.nchat_reply_image_default_text) else replyMessage.text
        holder.replyImageTextMessage?.let { setTextReply(it, messageText) }
        holder.replyImageOperatorName?.let { setTextReply(it, operatorName) }
    }

    /**
     * Returns the mapped fake id if prepare recorded one, otherwise the record's own id.
     */
    private fun getPlayListItemId(chatRecord: ChatRecord): Long {
        val directId = chatRecord.id
        return recordIdProxyMap.getOrElse(directId) { directId }
    }

    /**
     * Should be called when a RecordHolder is recycled. It only forwards the holder to the
     * delegate.
     */
    fun onViewRecycled(holder: RecordHolder) {
        playListItemAdapterDelegate.onViewRecycled(holder)
    }

    /**
     * Builds a loader for the record from the factory and registers a new item under
     * chatRecord.id, returning that item.
     */
    private fun add(chatRecord: ChatRecord): IPlayListItem {
        val loader = playListItemRecordLoaderFactory.createLoader(chatRecord)
        return playListItemManager.add(chatRecord.id, loader)
    }
}
