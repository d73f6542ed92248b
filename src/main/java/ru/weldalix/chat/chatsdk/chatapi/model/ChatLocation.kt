/*
 * Geographic point attached to a dialog event, with longitude stored before latitude.
 */
package ru.weldalix.chat.chatsdk.chatapi.model

class ChatLocation(
    val locLongitude: Double,
    val locLatitude: Double
)
