package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity

import androidx.recyclerview.widget.RecyclerView

import ru.weldalix.chat.chatsdk.ui.BaseBinder

/**
 * Base of the conversation row binders. activityContext must not be null.
 */
abstract class BaseConversationBinder<VH : RecyclerView.ViewHolder, ITEM>(
    activityContext: Activity?,
) : BaseBinder<VH, ITEM>(activityContext!!)
