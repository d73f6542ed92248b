package ru.weldalix.chat.chatsdk.ui.conversation.holder

import android.view.View

/**
 * Operator message whose text opens a tooltip. tooltipId is the tooltip last tied to this row, 0
 * when there is none.
 */
class MessageWithTooltipHolder(view: View) : MessageHolder(view) {

    var tooltipId: Int = 0
}
