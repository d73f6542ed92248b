/*
 * Flags describing a conversation's state, together with its id and the visitor's id.
 */
package ru.weldalix.chat.chatsdk.chatapi.model

class ChatConversation(
    val id: Long,
    val visitorId: Long,
    val robotProcessed: Boolean,
    val recommendToReroute: Boolean,
    val operatorAssigned: Boolean,
    val resolved: Boolean
)
