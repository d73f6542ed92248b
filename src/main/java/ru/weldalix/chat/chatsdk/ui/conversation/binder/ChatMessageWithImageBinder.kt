/*
 * Shows chat messages that carry an image attachment. newViewHolder inflates the operator-side or
 * visitor-side layout and hands the new view to the parent's time/status and operator-name
 * helpers. bindViewHolder first lets the parent binder fill the common message parts, then loads
 * the attachment with Picasso. The preview mode is read from the activity theme once and applies
 * to every load: the image is resized to a 150 dp square and then either fitted inside it or
 * center-cropped. A progress indicator is shown before each load and hidden by the Picasso
 * callback. Tapping the image passes the view and the resolved URL to the caller's listener.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest
import ru.weldalix.chat.chatsdk.controller.file.FileController
import ru.weldalix.chat.chatsdk.model.ImageMessagePreviewType
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.model.event.ChatMessage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithImage
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageHolder
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithImageHolder
import ru.weldalix.chat.chatsdk.util.Utils

class ChatMessageWithImageBinder constructor(
        activityContext: Activity,
        private val listener: (v: ImageView, image: String) -> Unit,
        config: Config,
        picasso: Picasso,
        fileController: FileController,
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
     * Computed once when the binder is built, so every row this binder binds uses the same preview
     * mode.
     */
    private val imageMessagePreviewType: ImageMessagePreviewType = getImagePreviewType(activityContext)

    // Theme attribute value 1 selects the full preview; anything else falls back to crop.
    private fun getImagePreviewType(context: Context): ImageMessagePreviewType {
        val value = TypedValue()
        // resolveAttribute returns false when the theme does not define the attribute, and passing
        // true resolves references to their final value. For example, an attribute set to 1 gives
        // FULL, and 0 or 2 gives CROP.
        return if (context.theme.resolveAttribute(R.attr.nchat_image_message_preview_type, value, true)) {
            if (value.data == 1) ImageMessagePreviewType.FULL else ImageMessagePreviewType.CROP
        } else {
            ImageMessagePreviewType.CROP
        }
    }

    override fun newViewHolder(parent: ViewGroup): MessageWithImageHolder {
        // The layout depends only on fromOperator. Each side has its own row layout, but both must
        // contain the views that MessageWithImageHolder looks up.
        val view = LayoutInflater.from(parent.context)
                .inflate(
                        if (fromOperator) R.layout.nchat_item_chat_message_image_from_operator else R.layout.nchat_item_chat_message_image_to_operator,
                        parent,
                        false
                )

        super.inflateTimeStatusView(view)
        super.inflateOperatorNameView(view)

        return MessageWithImageHolder(view)
    }

    override fun bindViewHolder(holder: MessageHolder, item: ChatMessage, position: Int) {
        super.bindViewHolder(holder, item, position)
        // These casts depend on the adapter pairing this binder only with MessageWithImageHolder
        // rows and ChatMessageWithImage items. Any other pairing throws ClassCastException.
        bindViewHolder(holder as MessageWithImageHolder, item as ChatMessageWithImage)
    }

    private fun bindViewHolder(holder: MessageWithImageHolder, chatMessageWithImage: ChatMessageWithImage) {
        // A message without a file gets no image: the row drops the picture, load, wrapper and
        // click listener of the message it showed before.
        val file = chatMessageWithImage.file ?: return run {
            picasso.cancelRequest(holder.messageAttachmentImage)
            holder.messageAttachmentImage.setImageDrawable(null)
            holder.messageAttachmentImage.setOnClickListener(null)
            holder.messageImageWrapper.visibility = View.GONE
        }
        val conversationId = chatMessageWithImage.conversationId

        // The same url is used both for the Picasso load and for the click listener below, so a
        // tap opens exactly what the row shows.
        val url = file.getURL(fileController.config, conversationId)

        // The wrapper is made visible on every bind because a recycled row may have been hidden by
        // the no-file branch above.
        holder.messageImageWrapper.visibility = View.VISIBLE
        holder.imageAttachmentProgress.visibility = View.VISIBLE
        // The progress indicator stays up until one of the two callbacks below hides it.
        holder.imageAttachmentProgress.show()

        // dp2px converts 150 dp to pixels for this screen. At density 2.0 this is 300 px, so the
        // image is decoded to fit a 300 x 300 px box.
        picasso.load(Uri.parse(url))
                .resize(Utils.dp2px(activityContext.resources, 150f).toInt(), Utils.dp2px(activityContext.resources, 150f).toInt())
                .apply {
                    when (imageMessagePreviewType) {
                        ImageMessagePreviewType.FULL -> centerInside()
                        ImageMessagePreviewType.CROP -> centerCrop()
                        else -> {}
                    }
                }
                .into(holder.messageAttachmentImage, object : Callback {
                    override fun onSuccess() {
                        holder.imageAttachmentProgress.hide()
                    }

                    override fun onError(e: Exception) {
                        // A failed load also hides the spinner; otherwise it would spin forever on
                        // a broken URL.
                        holder.imageAttachmentProgress.hide()
                    }
                })

        // TextUtils.isEmpty treats both null and "" as empty. Text made only of spaces is still
        // shown, unlike in the location-response binder, which trims first.
        holder.messageText.visibility = if (TextUtils.isEmpty(chatMessageWithImage.text))
            View.GONE
        else
            View.VISIBLE

        // Setting the listener on every bind replaces the one left from the row's previous
        // message. The lambda captures this bind's url.
        holder.messageAttachmentImage.setOnClickListener { listener.invoke(holder.messageAttachmentImage, url) }
    }
}
