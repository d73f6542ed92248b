package ru.weldalix.chat.chatsdk.controller

/**
 * One change of the displayed event list: events appended, history events inserted at the start,
 * and the indexes of the events replaced or appended in place.
 */
data class NewEventsData(
    val newEventsQuantity: Int,
    val historyEventsQuantity: Int,
    val changedIndexes: Set<Int>
)
