/*
 * Holds the views of one list item for a message that carries a location response: a map image
 * with its loading spinner, a message text, a fetching wrapper with its own spinner, a buttons
 * wrapper, and OK and edit buttons. The constructor looks each view up once by id inside the item
 * view, and binding code reaches them directly through the public final fields, which cannot be
 * reassigned afterwards.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import ru.weldalix.chat.chatsdk.R;

public class MessageWithLocationResponseHolder extends MessageHolder {
    public final ImageView mapImageView;
    public final ContentLoadingProgressBar mapImageProgressBar;
    public final ViewGroup mapWrapper;
    public final ViewGroup buttonsWrapper;
    public final TextView messageText;
    public final ViewGroup fetchingWrapper;
    public final ContentLoadingProgressBar fetchingProgress;
    public final Button okButton;
    public final Button editButton;

    public MessageWithLocationResponseHolder(View itemView) {
        super(itemView);
        mapImageView = findViewById(R.id.message_map_image);
        mapImageProgressBar = findViewById(R.id.message_map_image_progress);
        mapWrapper = findViewById(R.id.map_image_wrapper);
        buttonsWrapper = findViewById(R.id.vertical_buttons_holder_view);
        messageText = findViewById(R.id.message_text);
        fetchingWrapper = findViewById(R.id.location_fetching_wrapper);
        fetchingProgress = findViewById(R.id.location_fetching_progress);
        okButton = findViewById(R.id.ok_button);
        editButton = findViewById(R.id.edit_button);
    }
}
