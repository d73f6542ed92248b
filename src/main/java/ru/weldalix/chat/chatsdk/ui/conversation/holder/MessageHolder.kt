/*
 * Looks up the views of one chat message row once, at construction, and exposes them as read-only
 * properties for code that binds message data. Non-null types cover the text, timestamp and status
 * icon. Nullable types cover parts a layout may omit, such as the avatar, operator name, message
 * container and reply previews. The class is open so the attachment, image and button holders can
 * add their own views.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.widget.ContentLoadingProgressBar

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.ui.BaseHolder

open class MessageHolder(itemView: View) : BaseHolder(itemView) {

    val avatarImageView: ImageView? = findViewById(R.id.avatar)
    val operatorNameView: TextView? = findViewById(R.id.operator_name)
    val messageHolder: View? = findViewById(R.id.message_holder)
    /**
     * Exposed to Java callers as a plain public field rather than through a getter.
     */
    @JvmField
    val messageText: TextView = findViewById(R.id.message_text)
    val messageTimestamp: TextView = findViewById(R.id.message_timestamp)
    val statusImageView: ImageView = findViewById(R.id.message_status)

    /**
     * Each reply holder below has its own message text and operator name views.
     */
    val replyHolder: View? = findViewById(R.id.reply_bubble_layout)
    val replyTextHolder: View? = findViewById(R.id.nchat_chat_text_reply_view_stab)
    val replyImageHolder: View? = findViewById(R.id.nchat_chat_image_reply_view_stab)
    val replyAttachHolder: View? = findViewById(R.id.nchat_chat_reply_attachment_view_stab)

    val replySimpleTextMessage: TextView? = findViewById(R.id.nchat_chat_reply_message_text)
    val replySimpleOperatorName: TextView? = findViewById(R.id.nchat_reply_operator_name)

    val replyImageTextMessage: TextView? = findViewById(R.id.nchat_chat_reply_image_message_text)
    val replyImageOperatorName: TextView? = findViewById(R.id.nchat_reply_image_operator_name)

    val replyAttachmentImage: ImageView? = findViewById(R.id.reply_attachment_image)
    val replyImageWrapper: CardView? = findViewById(R.id.reply_image_wrapper)
    val replyImageAttachmentProgress: ContentLoadingProgressBar? =
        findViewById(R.id.reply_attachment_image_progress)

    val replyAttachTextMessage: TextView? = findViewById(R.id.nchat_chat_reply_attach_message_text)
    val replyAttachOperatorName: TextView? = findViewById(R.id.nchat_reply_attach_operator_name)
}
