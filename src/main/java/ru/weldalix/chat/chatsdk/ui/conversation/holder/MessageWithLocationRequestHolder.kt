package ru.weldalix.chat.chatsdk.ui.conversation.holder

import android.view.View

/**
 * Operator's location request; its button row holds the "share location" button.
 */
class MessageWithLocationRequestHolder(view: View) : MessageWithButtonsHolder(view)
