/*
 * Adds two button containers to a message row, found directly on itemView: a required vertical
 * group and a horizontal ChipGroup that the layout may omit.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.holder

import android.view.View
import android.view.ViewGroup

import com.google.android.material.chip.ChipGroup

import ru.weldalix.chat.chatsdk.R

open class MessageWithButtonsHolder(itemView: View) : MessageHolder(itemView) {

    val verticalButtonsHolder: ViewGroup = itemView.findViewById(R.id.vertical_buttons_holder_view)
    val horizontalButtonsHolder: ChipGroup? = itemView.findViewById(R.id.horizontal_buttons_holder_view)
}
