/*
 * Shows operator messages that ask the user for their location. It reuses the generic buttons
 * layout but builds a MessageWithLocationRequestHolder. On each bind it empties the holder's
 * vertical button container and fills it with a single share-location button, which is wired to
 * the click listener given at construction.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.squareup.picasso.Picasso

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest
import ru.weldalix.chat.chatsdk.controller.file.FileController
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.model.event.ChatMessage
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageHolder
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithButtonsHolder
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithLocationRequestHolder

class ChatMessageWithRequestLocationBinder constructor(
        activityContext: Activity?,
        config: Config,
        picasso: Picasso,
        fileController: FileController,
        private val onLocationShareClick: View.OnClickListener,
        fromOperator: Boolean,
        isTimeStatusInsideBubble: Boolean,
        isOperatorNameInsideBubble: Boolean,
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
        isOperatorNameInsideBubble,
        areMessagesGroupedByDate,
        onMessageClick,
        getMessageLoaded,
        setReplyMessageFocused
) {

    /**
     * The declared type is MessageWithButtonsHolder, but the instance is a
     * MessageWithLocationRequestHolder. The cast in bindViewHolder depends on this.
     */
    override fun newViewHolder(parent: ViewGroup): MessageWithButtonsHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.nchat_item_chat_message_buttons, parent, false)

        super.inflateTimeStatusView(view)
        super.inflateOperatorNameView(view)

        return MessageWithLocationRequestHolder(view)
    }

    override fun bindViewHolder(holder: MessageHolder, item: ChatMessage, position: Int) {
        super.bindViewHolder(holder, item, position)
        val holderWithVerticalButtons = holder as MessageWithLocationRequestHolder
        val verticalButtonsHolder = holderWithVerticalButtons.verticalButtonsHolder
        // The container is nullable; when it is null the row gets no share button.
        if (verticalButtonsHolder != null) {
            bindViewHolder(verticalButtonsHolder)
        }
    }

    private fun bindViewHolder(verticalButtonsHolder: ViewGroup) {
        // Emptying the container first keeps exactly one button per row. Without it, each rebind
        // of a recycled row would add another button.
        verticalButtonsHolder.removeAllViews()
        val layoutInflater = LayoutInflater.from(activityContext)
        // attachToRoot is false, so the button gets layout params from the container but is added
        // explicitly below.
        val locationShareButton = layoutInflater.inflate(
                R.layout.nchat_in_message_vertical_button,
                verticalButtonsHolder,
                false
        ) as Button
        locationShareButton.setText(R.string.nchat_share_location)
        verticalButtonsHolder.addView(locationShareButton)
        // Every row shares the same listener instance, and it receives only the clicked button,
        // not the message.
        locationShareButton.setOnClickListener(onLocationShareClick)
    }
}
