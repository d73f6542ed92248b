package ru.weldalix.chat.chatsdk.ui

import android.view.View

import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

/**
 * ViewHolder whose findViewById looks up views inside its item view.
 */
abstract class BaseHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun <T : View?> findViewById(@IdRes id: Int): T = itemView.findViewById(id)
}
