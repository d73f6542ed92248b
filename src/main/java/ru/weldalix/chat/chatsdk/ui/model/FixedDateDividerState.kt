/*
 * Immutable date divider state, which is hidden and has no text by default.
 */
package ru.weldalix.chat.chatsdk.ui.model

data class FixedDateDividerState(
    val isVisible: Boolean = false,
    val dateText: String? = null
)
