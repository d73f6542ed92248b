/*
 * Renders chat messages that carry an optional details text behind an expand/hide control.
 * newViewHolder inflates the row and adds the shared time/status and operator-name views. Binding
 * runs the base message binding first. It then hides both the control and the details when there
 * are no details. Otherwise it shows or collapses the details according to the message's
 * isExpanded flag. Toggling is not done here: a tap on the control hands the holder and message to
 * onExpandClick, which decides what changes.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.squareup.picasso.Picasso

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest
import ru.weldalix.chat.chatsdk.controller.file.FileController
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.model.event.ChatMessage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithDetails
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageHolder
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithDetailsHolder
import ru.weldalix.chat.chatsdk.util.ext.trySetMovementMethod

class ChatMessageWithDetailsBinder (
    activityContext: Activity?,
    config: Config,
    picasso: Picasso,
    private val onExpandClick: (MessageWithDetailsHolder, ChatMessageWithDetails) -> Unit,
    fileController: FileController,
    fromOperator: Boolean,
    isTimeStatusInsideBubble: Boolean,
    isOperatorNameInsideBubble: Boolean,
    areMessagesGroupedByDate: Boolean,
    onMessageClick: ((ChatEvent, Float, Float) -> Unit)?,
    getMessageLoaded : ((ChatReplyRequest) -> ChatEvent?)?,
    setReplyMessageFocused: ((ChatReplyRequest) -> Unit)?
) : ChatMessageBinder(
    activityContext, config, picasso, fileController,
    fromOperator, isTimeStatusInsideBubble, isOperatorNameInsideBubble,
    areMessagesGroupedByDate, onMessageClick, getMessageLoaded, setReplyMessageFocused
) {

    /**
     * The inflater comes from the parent's context, since activityContext is nullable in this
     * binder.
     */
    override fun newViewHolder(parent: ViewGroup): MessageWithDetailsHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.nchat_item_chat_message_details,
            parent,
            false
        )

        super.inflateTimeStatusView(view)
        super.inflateOperatorNameView(view)

        return MessageWithDetailsHolder(view)
    }

    override fun bindViewHolder(holder: MessageHolder, item: ChatMessage, position: Int) {
        super.bindViewHolder(holder, item, position)
        // The casts assume a holder built by newViewHolder above and a ChatMessageWithDetails
        // item; anything else throws ClassCastException.
        bindViewHolder(holder as MessageWithDetailsHolder, item as ChatMessageWithDetails)
    }

    private fun bindViewHolder(
        holder: MessageWithDetailsHolder,
        chatMessageWithDetails: ChatMessageWithDetails
    ) {
        val details = chatMessageWithDetails.details

        // TextUtils.isEmpty is true for both null and "". In either case the row shows no expand
        // control and no details, and no click listener is set.
        if (TextUtils.isEmpty(details)) {
            holder.expand.visibility = View.GONE
            holder.messageDetailsText.visibility = View.GONE

            return
        }

        // Both are made visible first, and the branch below then decides the details' final
        // visibility.
        holder.expand.visibility = View.VISIBLE
        holder.messageDetailsText.visibility = View.VISIBLE
        // LinkMovementMethod lets links inside the details text respond to taps.
        holder.messageDetailsText.trySetMovementMethod(LinkMovementMethod.getInstance())

        // isExpanded drives both the details visibility and the label. Expanded shows the details
        // with the hide label, and collapsed hides them with the expand label.
        if (chatMessageWithDetails.isExpanded) {
            holder.messageDetailsText.visibility = View.VISIBLE
            holder.expand.setText(R.string.nchat_hide)
        } else {
            holder.messageDetailsText.visibility = View.GONE
            holder.expand.setText(R.string.nchat_expand)
        }

        // The holder is passed along so the callback can update this row directly.
        holder.expand.setOnClickListener {
            onExpandClick(
                holder,
                chatMessageWithDetails
            )
        }

        holder.messageDetailsText.text = details
    }
}
