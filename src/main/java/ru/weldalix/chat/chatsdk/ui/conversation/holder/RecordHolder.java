/*
 * Holds the views of a voice record list item: the item view and player view go to
 * PlayListItemViewHolder, the reply preview views are looked up by id here, and the timestamp,
 * status icon and message container are handed in by the caller. Reply views come in three
 * variants (plain text, image, attachment), each with its own message text and operator name view,
 * and the image variant also has a wrapper, an image and a progress bar.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.ContentLoadingProgressBar;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemViewHolder;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView;

public final class RecordHolder extends PlayListItemViewHolder {
    private final TextView messageTimestamp;
    private final ImageView statusImageView;
    private final View messageHolder;
    /**
     * Reply views are public and non-final, so binding code may read or replace them; they start
     * as the lookups made in the constructor.
     */
    public View replyHolder;
    public View replyTextHolder;
    public View replyImageHolder;
    public View replyAttachHolder;
    public TextView replySimpleTextMessage;
    public TextView replySimpleOperatorName;
    public TextView replyImageTextMessage;
    public TextView replyImageOperatorName;
    public ImageView replyAttachmentImage;
    public CardView replyImageWrapper;
    public ContentLoadingProgressBar replyImageAttachmentProgress;
    public TextView replyAttachTextMessage;
    public TextView replyAttachOperatorName;

    /**
     * The timestamp, status image and message container are not looked up by id here; the caller
     * must supply them, and they are stored exactly as given.
     */
    public RecordHolder(View itemView, PlayerView playerView, TextView timestamp, ImageView statusImageView, View messageHolder) {
        super(itemView, playerView);
        this.replyHolder = findViewById(R.id.reply_bubble_layout);
        this.replyTextHolder = findViewById(R.id.nchat_chat_text_reply_view_stab);
        this.replyImageHolder = findViewById(R.id.nchat_chat_image_reply_view_stab);
        this.replyAttachHolder = findViewById(R.id.nchat_chat_reply_attachment_view_stab);
        this.replySimpleTextMessage = findViewById(R.id.nchat_chat_reply_message_text);
        this.replySimpleOperatorName = findViewById(R.id.nchat_reply_operator_name);
        this.replyImageTextMessage = findViewById(R.id.nchat_chat_reply_image_message_text);
        this.replyImageOperatorName = findViewById(R.id.nchat_reply_image_operator_name);
        this.replyAttachmentImage = findViewById(R.id.reply_attachment_image);
        this.replyImageWrapper = findViewById(R.id.reply_image_wrapper);
        this.replyImageAttachmentProgress = findViewById(R.id.reply_attachment_image_progress);
        this.replyAttachTextMessage = findViewById(R.id.nchat_chat_reply_attach_message_text);
        this.replyAttachOperatorName = findViewById(R.id.nchat_reply_attach_operator_name);
        // These three fields are final and exposed only through the getters below, unlike the
        // reply views.
        this.messageTimestamp = timestamp;
        this.statusImageView = statusImageView;
        this.messageHolder = messageHolder;
    }

    public TextView getMessageTimestamp() {
        return messageTimestamp;
    }

    public ImageView getStatusImageView() {
        return statusImageView;
    }

    public View getMessageHolder() {
        return messageHolder;
    }
}
