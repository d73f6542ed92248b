/*
 * Pairs an item index with its visibility in history.
 */
package ru.weldalix.chat.chatsdk.ui.common

data class EventVisibilityByIndexState(
    val index: Int,
    val isVisibleInHistory: Boolean
)
