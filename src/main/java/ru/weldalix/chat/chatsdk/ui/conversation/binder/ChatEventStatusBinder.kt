/*
 * Picks a delivery-status icon for a chat message and shows it in an ImageView. The four marker
 * drawables are resolved once from theme attributes of the constructor's context. After that, bind
 * chooses one of them for each event.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.model.event.FakeEvent
import ru.weldalix.chat.chatsdk.util.ext.getDrawableFromAttrsOrError

internal class ChatEventStatusBinder(context: Context) {

    /**
     * Resolved at construction, so a binder keeps the theme of the context it was created with.
     */
    private val pendingDrawable: Drawable? = TypedValue().getDrawableFromAttrsOrError(
        context, R.attr.nchat_message_pending_marker
    )
    private val readDrawable: Drawable? = TypedValue().getDrawableFromAttrsOrError(
        context, R.attr.nchat_message_read_marker
    )
    private val deliveredDrawable: Drawable? = TypedValue().getDrawableFromAttrsOrError(
        context, R.attr.nchat_message_delivered_marker
    )
    private val failedDrawable: Drawable? = TypedValue().getDrawableFromAttrsOrError(
        context, R.attr.nchat_message_failed_marker
    )

    /**
     * Checks run in order: a failed FakeEvent gets the failed marker; otherwise an event with
     * neither a deliver nor a read timestamp is pending; otherwise a read timestamp wins over
     * delivered. For example, an event with a read timestamp but no deliver timestamp shows the
     * read marker.
     */
    fun bind(chatEvent: ChatEvent, statusImageView: ImageView) {
        val isRead = chatEvent.readTimestamp != null
        if (chatEvent is FakeEvent && chatEvent.isFailed) {
            setSendingState(statusImageView, failedDrawable)
        } else if (chatEvent.deliverTimestamp == null && !isRead) {
            setSendingState(statusImageView, pendingDrawable)
        } else {
            setSendingState(statusImageView, if (isRead) readDrawable else deliveredDrawable)
        }
    }

    private fun setSendingState(imageView: ImageView, drawable: Drawable?) {
        // Set on every call, so a view that other code hid becomes visible again once it is bound.
        imageView.visibility = View.VISIBLE
        imageView.setImageDrawable(drawable)
    }
}
