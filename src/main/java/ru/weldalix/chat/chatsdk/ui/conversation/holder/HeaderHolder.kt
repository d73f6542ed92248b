/*
 * Holds the header row's history loading indicator, found once when the holder is created.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.holder

import android.view.View

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.ui.BaseHolder

class HeaderHolder(view: View) : BaseHolder(view) {

    val historyLoadProgressBar: View = findViewById(R.id.history_load_progress)
}
