/*
 * Adds an image attachment view, its card wrapper and a ContentLoadingProgressBar to a message
 * row. All three are non-null, so layouts used with this holder are expected to include them.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.holder

import android.view.View
import android.widget.ImageView

import androidx.cardview.widget.CardView
import androidx.core.widget.ContentLoadingProgressBar

import ru.weldalix.chat.chatsdk.R

class MessageWithImageHolder(itemView: View) : MessageHolder(itemView) {

    val messageAttachmentImage: ImageView = findViewById(R.id.message_attachment_image)
    val messageImageWrapper: CardView = findViewById(R.id.message_image_wrapper_card_view)
    val imageAttachmentProgress: ContentLoadingProgressBar =
        findViewById(R.id.message_attachment_image_progress)
}
