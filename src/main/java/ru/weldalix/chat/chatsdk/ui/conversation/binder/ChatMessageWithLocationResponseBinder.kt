/*
 * Shows the visitor's reply that carries a location. It uses one layout whatever the value of
 * fromOperator, and inflates only the time/status view. bindViewHolder lets the parent fill the
 * common parts, hides the text when it is blank, and shows a progress wrapper only while the
 * message state is FETCHING.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity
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
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithLocationResponse
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageHolder
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithLocationResponseHolder

/**
 * This binder takes no isOperatorNameInsideBubble argument and always passes false to the parent
 * in its place.
 */
class ChatMessageWithLocationResponseBinder constructor(
        activityContext: Activity?,
        config: Config,
        picasso: Picasso,
        fileController: FileController,
        fromOperator: Boolean,
        isTimeStatusInsideBubble: Boolean,
        areMessagesGroupedByDate: Boolean,
        onMessageClick: ((ChatEvent, x: Float, y: Float) -> Unit)?,
        getMessageLoaded: ((ChatReplyRequest) -> ChatEvent?)?,
        setReplyMessageFocused: ((ChatReplyRequest) -> Unit)?
) : ChatMessageBinder(
        activityContext,
        config,
        picasso,
        fileController,
        fromOperator,
        isTimeStatusInsideBubble,
        false,
        areMessagesGroupedByDate,
        onMessageClick,
        getMessageLoaded,
        setReplyMessageFocused
) {

    override fun newViewHolder(parent: ViewGroup): MessageWithLocationResponseHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.nchat_item_chat_message_location_response, parent, false)

        super.inflateTimeStatusView(view)

        return MessageWithLocationResponseHolder(view)
    }

    override fun bindViewHolder(holder: MessageHolder, item: ChatMessage, position: Int) {
        super.bindViewHolder(holder, item, position)
        // The casts assume the adapter gives this binder only MessageWithLocationResponseHolder
        // rows and ChatMessageWithLocationResponse items.
        bindViewHolder(holder as MessageWithLocationResponseHolder, item as ChatMessageWithLocationResponse)
    }

    private fun bindViewHolder(
            holder: MessageWithLocationResponseHolder,
            chatMessageWithLocationResponse: ChatMessageWithLocationResponse
    ) {
        // The text is trimmed before the check. "  " becomes "" and is hidden, and null counts as
        // empty through isNullOrEmpty.
        holder.messageText.visibility = if (chatMessageWithLocationResponse.text?.trim().isNullOrEmpty())
            View.GONE;
        else
            View.VISIBLE;

        // Both views are set on every bind because rows are recycled. Only FETCHING shows the
        // progress; SENT, LOADED and any other state hide it.
        when (chatMessageWithLocationResponse.state) {
            ChatMessageWithLocationResponse.State.FETCHING -> {
                holder.fetchingWrapper.visibility = View.VISIBLE;
                holder.fetchingProgress.visibility = View.VISIBLE;
                // Setting visibility and calling show() together keep the progress view and its
                // animation in step.
                holder.fetchingProgress.show();
            }
            ChatMessageWithLocationResponse.State.SENT, ChatMessageWithLocationResponse.State.LOADED -> {
                holder.fetchingWrapper.visibility = View.GONE;
                holder.fetchingProgress.visibility = View.GONE;
                // hide() is called after the view is already GONE, so the indicator's own state
                // matches what the view shows.
                holder.fetchingProgress.hide();
            }
            else -> {
                holder.fetchingWrapper.visibility = View.GONE;
                holder.fetchingProgress.visibility = View.GONE;
                holder.fetchingProgress.hide();
            }
        }
    }
}
