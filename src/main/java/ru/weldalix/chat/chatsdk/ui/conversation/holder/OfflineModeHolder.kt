/*
 * Holds the offline notice's text view, found once when the holder is created, for the binder to
 * fill.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.holder

import android.view.View
import android.widget.TextView

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.ui.BaseHolder

class OfflineModeHolder(view: View) : BaseHolder(view) {

    val offlineMessage: TextView = findViewById(R.id.offline_message)
}
