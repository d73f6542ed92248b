/*
 * Builds and binds list rows for recorded audio messages. onCreateViewHolder inflates the record
 * layout, wraps its control flipper, seek bar and play-time label in a PlayerViewDefault, and
 * passes those views to a RecordHolder. onBindViewHolder attaches a playlist item, sets the status
 * icon and timestamp, and sends taps on the message body to an optional callback. onViewRecycled
 * detaches the item again, so a holder goes through create, then bind calls, then recycle.
 */
package ru.weldalix.chat.chatsdk.ui.conversation

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ViewFlipper

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.IPlayListItem
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerViewDefault
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.model.event.ChatRecord
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatEventStatusBinder
import ru.weldalix.chat.chatsdk.ui.conversation.binder.ChatMessageTimestampBinder
import ru.weldalix.chat.chatsdk.ui.conversation.holder.RecordHolder

/**
 * The status binder comes from the caller, so every row this delegate binds uses the same resolved
 * status drawables.
 */
internal class PlayListItemAdapterDelegate(
    private val statusBinder: ChatEventStatusBinder
) {

    private val messageTimestampBinder = ChatMessageTimestampBinder()

    fun onCreateViewHolder(
        parent: ViewGroup
    ): RecordHolder {
        // attachToRoot is false so the parent's layout params apply while the list still adds the
        // row itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.nchat_item_chat_record, parent, false)
        val controlButtons = view.findViewById<ViewFlipper>(R.id.control_buttons_container)
        val playProgress = view.findViewById<SeekBar>(R.id.play_progress)
        val playTime = view.findViewById<TextView>(R.id.play_time)
        val playerView = PlayerViewDefault(
            controlButtonsContainer = controlButtons,
            progressView = playProgress,
            playTimeView = playTime,
        )

        val messageTimestamp = view.findViewById<TextView>(R.id.message_timestamp)
        val messageStatus = view.findViewById<ImageView>(R.id.message_status)
        val messageHolder = view.findViewById<View>(R.id.message_holder)

        return RecordHolder(
            view,
            playerView,
            messageTimestamp,
            messageStatus,
            messageHolder,
        )
    }

    fun onBindViewHolder(
        chatRecord: ChatRecord,
        item: IPlayListItem,
        viewHolder: RecordHolder,
        onMessageHolderClick: ((ChatEvent, Float, Float) -> Unit)?
    ) {
        // Attaches the playlist item to the holder's player view, and onViewRecycled undoes this
        // through unbind.
        viewHolder.bind(item)
        val statusImageView = viewHolder.statusImageView
        statusBinder.bind(chatRecord, statusImageView)

        messageTimestampBinder.bind(viewHolder.messageTimestamp.context, chatRecord, viewHolder.messageTimestamp)

        // Setting the listener on each bind replaces the previous one, so it captures this row's
        // current chatRecord. Returning true consumes the gesture, so later actions keep arriving
        // here.
        viewHolder.messageHolder.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // Report the touch point in window coordinates
                val location = intArrayOf(0, 0)
                v.getLocationInWindow(location)
                // Example: a view at window position (100, 400) touched at local point (20, 30)
                // reports (120.0, 430.0). With a null callback nothing is reported, but the touch
                // is still consumed.
                onMessageHolderClick?.invoke(chatRecord, location[0] + event.x, location[1] + event.y)
            }
            v.performClick()
            true
        }
    }

    fun onViewRecycled(viewHolder: RecordHolder) {
        viewHolder.unbind()
    }
}
