/*
 * Exposes the chat screen's toolbar and operator views (avatar, name, typing text, rating, video
 * call and save-chat buttons), each of which may be null.
 */
package ru.weldalix.chat.chatsdk.activity;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

public interface IChatHolder {
    @Nullable
    ImageView getOperatorAvatarImageView();

    @Nullable
    TextView getOperatorNameTextView();

    @Nullable
    ImageView ratingButton();

    @Nullable
    TextView getOperatorIsTypingTextView();

    @Nullable
    ImageView getVideoCallButton();

    @Nullable
    ImageView getSaveChatButton();

    @Nullable
    Toolbar getToolbar();
}
