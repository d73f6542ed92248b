/*
 * Shows messages whose underlined text opens a tooltip when tapped. Each bind draws a random id
 * and stores it on the holder. clearOldTooltip removes the tooltip under the holder's stored id,
 * both before a new id is assigned and before a tooltip is shown. The tooltip is anchored below
 * the text, appears after 300 ms, and has an arrow and an overlay.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity
import android.text.Html
import android.view.LayoutInflater
import android.view.ViewGroup

import com.squareup.picasso.Picasso

import it.sephiroth.android.library.tooltip.Tooltip

import java.util.Random

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest
import ru.weldalix.chat.chatsdk.controller.file.FileController
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.model.event.ChatMessage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithTooltip
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageHolder
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithTooltipHolder

class ChatMessageWithTooltipBinder(
        activityContext: Activity?,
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
     * One Random instance serves every row bound by this binder.
     */
    private val random = Random()

    override fun newViewHolder(parent: ViewGroup): MessageWithTooltipHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.nchat_item_chat_message_tooltip, parent, false)

        super.inflateTimeStatusView(view)
        super.inflateOperatorNameView(view)

        return MessageWithTooltipHolder(view)
    }

    override fun bindViewHolder(holder: MessageHolder, item: ChatMessage, position: Int) {
        super.bindViewHolder(holder, item, position)
        bindViewHolder(holder as MessageWithTooltipHolder, item as ChatMessageWithTooltip)
    }

    private fun bindViewHolder(holder: MessageWithTooltipHolder, chatMessageWithTooltip: ChatMessageWithTooltip) {
        val text = chatMessageWithTooltip.text
        // Html.fromHtml turns the <u> wrapper into an underline span around the message text.
        holder.messageText.text = Html.fromHtml("<u>${text}</u>")

        val tooltipText = chatMessageWithTooltip.tooltipText
        // This runs before the holder gets a new id. A tooltip still open for the message this row
        // showed before is removed rather than left behind.
        clearOldTooltip(holder)
        // nextInt(Int.MAX_VALUE) returns a value from 0 up to 2147483646.
        val tooltipId = random.nextInt(Int.MAX_VALUE)
        holder.tooltipId = tooltipId
        // The lambda captures this bind's tooltipId and tooltipText, so a tap shows the tooltip of
        // the message currently in the row.
        holder.messageText.setOnClickListener {
            // Removing the holder's current id first means a second tap replaces an open tooltip
            // instead of stacking a new one on it.
            clearOldTooltip(holder)
            val tooltip = Tooltip
                    .make(activityContext, Tooltip.Builder(tooltipId)
                            .anchor(holder.messageText, Tooltip.Gravity.BOTTOM)
                            .closePolicy(Tooltip.ClosePolicy().insidePolicy(true, false).outsidePolicy(true, false), -1L)
                            .showDelay(300)
                            .text(tooltipText)
                            .withStyleId(R.style.ChatUITheme_ToolTipLayout)
                            .maxWidth(800)
                            .withArrow(true)
                            .withOverlay(true)
                            .build())

            tooltip.show()
        }
    }

    private fun clearOldTooltip(holder: MessageWithTooltipHolder) {
        val oldTooltipId = holder.tooltipId
        // An id of 0 is treated as meaning no tooltip has been recorded, so nothing is removed.
        if (oldTooltipId != 0) {
            Tooltip.remove(activityContext, oldTooltipId)
        }
    }
}
