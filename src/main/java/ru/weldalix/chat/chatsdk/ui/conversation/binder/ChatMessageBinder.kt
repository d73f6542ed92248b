/*
 * Binds one chat message into a conversation row, using the operator or visitor layout depending
 * on fromOperator. newViewHolder inflates that layout plus the time and operator-name ViewStubs
 * chosen by the bubble flags, then wraps it in a MessageHolder. bindViewHolder fills in the
 * avatar, name, linkified text, delivery status and timestamp, then a quoted-reply preview fetched
 * through getReplyMessageLoaded. Reply containers are hidden at the start of every bind because
 * rows are recycled. Touches report window coordinates to onMessageClick, and tapping the preview
 * hands item.reply to setReplyMessageFocused.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.annotation.SuppressLint
import android.app.Activity
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatAccount
import ru.weldalix.chat.chatsdk.controller.file.FileController
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.model.event.ChatMessage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithAttachment
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithButtons
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithImage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithLocationRequest
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithLocationResponse
import ru.weldalix.chat.chatsdk.model.event.ChatRecord
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageHolder
import ru.weldalix.chat.chatsdk.util.Utils
import ru.weldalix.chat.chatsdk.util.ext.trySetMovementMethod

/** ChatMessage data binder class. */
open class ChatMessageBinder(activityContext: Activity?,
                             protected var config: Config,
                             protected var picasso: Picasso,
                             protected val fileController: FileController,
                             protected var fromOperator: Boolean,
                             protected var isTimeStatusInsideBubble: Boolean,
                             protected var isOperatorNameInsideBubble: Boolean,
                             protected var areMessagesGroupedByDate: Boolean,
                             protected var onMessageClick: ((event: ChatEvent, x: Float, y: Float) -> Unit)?,
                             val getReplyMessageLoaded: ((ChatReplyRequest) -> ChatEvent?)?,
                             val setReplyMessageFocused: ((ChatReplyRequest) -> Unit)?
) : BaseConversationBinder<MessageHolder, ChatMessage>(activityContext) {

    /**
     * Used as the log tag when an image reply load fails to start.
     */
    private val TAG = ChatMessageBinder::class.java.canonicalName
    /**
     * Created once per binder and reused for every row it binds.
     */
    private val statusBinder = ChatEventStatusBinder(activityContext!!)
    private val messageTimestampBinder = ChatMessageTimestampBinder()

    override fun newViewHolder(parent: ViewGroup): MessageHolder {
        // Each binder instance serves only one direction, so every holder it creates shares the
        // same layout.
        val layoutID = if (fromOperator) R.layout.nchat_item_chat_message_text_from_operator else
            R.layout.nchat_item_chat_message_text_to_operator

        val view = LayoutInflater.from(parent.context)
                .inflate(layoutID, parent, false)
        // The stubs are inflated before the holder is created, so the views they add are already
        // in the tree MessageHolder receives.
        inflateTimeStatusView(view)
        inflateOperatorNameView(view)
        return MessageHolder(view)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun bindViewHolder(holder: MessageHolder, item: ChatMessage, position: Int) {
        // Show operator's avatar
        bindAvatar(holder, item)
        // Operator name
        bindOperatorName(holder, item)
        // Message text
        val text = item.text
        if (item.isHtml) {
            // A recycled row may keep the mask of a plain message, which would replace the HTML's links.
            holder.messageText.autoLinkMask = 0
            holder.messageText.text = HtmlHelper.linkifyHtml(text)
        } else {
            // The mask must be set before the text, because TextView applies autoLinkMask when the
            // text is assigned.
            holder.messageText.autoLinkMask = Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or
                    Linkify.PHONE_NUMBERS or Linkify.MAP_ADDRESSES
            holder.messageText.text = text
        }

        // Lets taps on link spans open their targets.
        holder.messageText.trySetMovementMethod(LinkMovementMethod.getInstance())

        // The event goes to the view's own onTouchEvent first, so link taps and selection still
        // work. On ACTION_UP the view-local point becomes window coordinates: a view at (40, 300)
        // tapped at (10, 5) reports (50, 305). Returning true consumes the event.
        holder.messageText.setOnTouchListener { view, event ->
            view.onTouchEvent(event)
            if (event.action == MotionEvent.ACTION_UP) {
                val location = IntArray(2)
                view.getLocationInWindow(location)
                onMessageClick?.invoke(item, event.x + location[0], event.y + location[1])
            }
            view.performClick()
            true
        }


        // Only outgoing messages show a delivery status icon.
        if (fromOperator) {
            holder.statusImageView.visibility = View.GONE
        } else {
            statusBinder.bind(item, holder.statusImageView)
        }
        // The last argument is true only when messages are not grouped by date.
        messageTimestampBinder.bind(activityContext, item, holder.messageTimestamp, !areMessagesGroupedByDate)

        // Clears any reply preview a recycled row still shows before deciding whether this message
        // has one.
        disableAllReplyViews(holder)

        // A reply with direction NONE is treated as no reply.
        if (item.reply != null && item.reply?.direction != ChatDialogEventDirection.NONE) {
            // A null result means the quoted event is not loaded, so all reply containers stay
            // hidden.
            val reply = getReplyMessageLoaded?.invoke(item.reply)
            val repliedName = if (item.reply?.direction == ChatDialogEventDirection.TO_VISITOR) {
                // The quoted message's operator; one with no showName falls back to a default label.
                (reply as? ChatMessage)?.account?.showName ?: activityContext.getString(R.string.nchat_reply_operator_default_name)
            } else {
                activityContext.getString(R.string.nchat_reply_user_default_name)
            }

            if (reply != null) {
                // Branches are tested top to bottom, so a specific message type listed before
                // ChatMessage wins even if it is also a ChatMessage.
                when (reply) {
                    is ChatMessageWithImage -> showImageReply(holder, reply, repliedName)
                    is ChatMessageWithAttachment -> showAttachReply(holder, reply, repliedName)
                    is ChatMessageWithLocationResponse -> showTextReply(holder, activityContext.getString(R.string.nchat_reply_location_text), repliedName)
                    is ChatMessageWithLocationRequest -> showTextReply(holder, activityContext.getString(R.string.nchat_reply_location_text), repliedName)
                    is ChatMessageWithButtons -> {
                        // A buttons message with empty text is quoted with a generic buttons
                        // label.
                        val text = if (reply.text.isNullOrEmpty()) activityContext.getString(R.string.nchat_reply_buttons_text) else reply.text
                        showTextReply(holder, text, repliedName)
                    }
                    is ChatRecord -> showTextReply(holder, activityContext.getString(R.string.nchat_reply_voice_message_text), repliedName)
                    is ChatMessage -> showTextReply(holder, reply.text, repliedName)
                    else -> showTextReply(holder, activityContext.getString(R.string.nchat_reply_unavailable), repliedName)
                }
            }
        }

        // Unlike the text listener, this one does not forward the event to onTouchEvent. It still
        // reports window coordinates on ACTION_UP and consumes the touch.
        holder.messageHolder?.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val location = IntArray(2)
                view.getLocationInWindow(location)
                onMessageClick?.invoke(item, event.x + location[0], event.y + location[1])
            }
            view.performClick()
            true
        }
        // Tapping the quote passes the reply request to the focus callback so the conversation can
        // jump to the quoted message.
        holder.replyHolder?.setOnClickListener {
            setReplyMessageFocused?.invoke(item.reply)
        }
    }

    /**
     * Hides all three preview containers; exactly one is shown again afterwards, and only when the
     * quoted event is loaded.
     */
    private fun disableAllReplyViews(holder: MessageHolder) {
        holder.replyTextHolder?.visibility = View.GONE
        holder.replyImageHolder?.visibility = View.GONE
        holder.replyAttachHolder?.visibility = View.GONE
    }

    /**
     * Null becomes an empty string, and the view is hidden for null or empty text so it takes no
     * space.
     */
    private fun setTextReply(textView: TextView, text: String?) {
        textView.text = text ?: ""
        textView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Fills the text-only preview with the quoted text and the replied name.
     */
    private fun showTextReply(holder: MessageHolder, text: String?, repliedName: String?) {
        holder.replyTextHolder?.visibility = View.VISIBLE
        holder.replySimpleTextMessage?.let { setTextReply(it, text) }
        holder.replySimpleOperatorName?.let { setTextReply(it, repliedName) }
    }

    /**
     * The quote text falls back in order: message text, then the file name, then a default
     * attachment label.
     */
    private fun showAttachReply(holder: MessageHolder, replyMessage: ChatMessageWithAttachment, repliedName: String?) {
        holder.replyAttachHolder?.visibility = View.VISIBLE
        holder.replyAttachTextMessage?.let { replyTextView ->
            val text = if (replyMessage.text.isNullOrEmpty()) {
                replyMessage.file?.filename ?: activityContext.getString(R.string.nchat_reply_attach_default_text)
            } else {
                replyMessage.text
            }

            setTextReply(replyTextView, text)
        }
        holder.replyAttachOperatorName?.let { setTextReply(it, repliedName) }
    }


    /**
     * Shows the wrapper and spinner before the load starts. The Picasso callback hides the spinner
     * on success or error.
     */
    protected fun showImageReply(holder: MessageHolder, replyMessage: ChatMessageWithImage, repliedName: String?) {
        holder.replyImageHolder?.visibility = View.VISIBLE
        // The URL is built from the file controller's config and the quoted message's
        // conversation.
        val attachmentURL = replyMessage.file?.getURL(
                fileController.config, replyMessage.conversationId
        )
        holder.replyImageWrapper?.visibility = View.VISIBLE
        holder.replyImageAttachmentProgress?.visibility = View.VISIBLE
        holder.replyImageAttachmentProgress?.show()

        try {
            // Any exception while starting the load is logged and hides the spinner, which no
            // callback would. The reply text and name below are still bound.
            picasso.load(Uri.parse(attachmentURL)).resize(
                    Utils.dp2px(activityContext.resources, 35f).toInt(),
                    Utils.dp2px(activityContext.resources, 35f).toInt()
            )
                    .centerCrop()
                    .into(holder.replyAttachmentImage, object : Callback {
                        // The image is resized to a 35dp square and center-cropped to fit the
                        // thumbnail.
                        override fun onSuccess() {
                            holder.replyImageAttachmentProgress?.hide()
                        }

                        override fun onError(e: Exception) {
                            holder.replyImageAttachmentProgress?.hide()
                        }
                    })
        } catch (e: Exception) {
            Log.w(TAG, e.localizedMessage)
            holder.replyImageAttachmentProgress?.hide()
        }
        // An image quoted without a caption shows a default image label.
        val text = if (replyMessage.text.isNullOrEmpty()) {
            activityContext.getString(R.string.nchat_reply_image_default_text)
        } else {
            replyMessage.text
        }

        holder.replyImageTextMessage?.let { setTextReply(it, text) }
        holder.replyImageOperatorName?.let { setTextReply(it, repliedName) }
    }


    /** Checks do we need to display operator's name and do it. */
    private fun bindOperatorName(holder: MessageHolder, chatMessage: ChatMessage) {
        // The name is shown only for the first message in a run from the same operator and only
        // when showName is set. Otherwise the view is hidden.
        val operator = chatMessage.account
        val operatorNameView = holder.operatorNameView
        operatorNameView?.run {
            if (!chatMessage.isSameOperatorAgain && (operator != null
                            && operator.showName != null)) {
                visibility = View.VISIBLE
                text = operator.showName
            } else {
                visibility = View.GONE
            }
        }
    }

    /** Checks do we need to display operator's avatar and do it. */
    private fun bindAvatar(holder: MessageHolder, chatMessage: ChatMessage) {
        // With an avatar, repeat messages from the same operator keep the view INVISIBLE so
        // bubbles stay aligned. Without one the view is GONE. In both cases any pending load is
        // cancelled so a recycled view is not filled late.
        val chatAccount: ChatAccount? = chatMessage.account
        val avatarView = holder.avatarImageView
        avatarView?.run {
            val hasAvatar = chatAccount?.avatarUrl != null
            if (chatMessage.isSameOperatorAgain && hasAvatar) {
                visibility = View.INVISIBLE
                picasso.cancelRequest(this)
            } else {
                if (hasAvatar) {
                    visibility = View.VISIBLE
                    // avatarUrl is appended straight to config.apiHost with no separator added, so
                    // one of them must supply the slash.
                    picasso.load(config.apiHost + chatAccount!!.avatarUrl)
                            .fit()
                            .transform(RoundedTransformationBuilder()
                                    .cornerRadiusDp(activityContext.resources.getDimension(R.dimen.avatar_message_size))
                                    .oval(false)
                                    .build())
                            .into(avatarView)
                } else {
                    visibility = View.GONE
                    picasso.cancelRequest(this)
                }
            }
        }
    }

    /** Inflates message time status view. */
    protected fun inflateTimeStatusView(view: View) {
        // Only one of the two stubs is inflated, chosen by isTimeStatusInsideBubble. The other
        // stays an empty stub.
        view.findViewById<ViewStub>(
                if (isTimeStatusInsideBubble)
                    R.id.inner_nchat_chat_message_time
                else
                    R.id.outer_nchat_chat_message_time
        ).inflate()
    }

    /** Inflates operator's name view. */
    protected fun inflateOperatorNameView(view: View) {
        // Visitor layouts get no operator name view, so holder.operatorNameView is handled as
        // nullable in bindOperatorName.
        if (fromOperator) {
            view.findViewById<ViewStub>(
                    if (isOperatorNameInsideBubble)
                        R.id.inner_nchat_chat_operator_name
                    else
                        R.id.outer_nchat_chat_operator_name
            ).inflate()
        }
    }
}
