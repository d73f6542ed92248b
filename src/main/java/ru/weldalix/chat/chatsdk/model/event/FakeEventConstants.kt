package ru.weldalix.chat.chatsdk.model.event

/**
 * Id counter of fake events: each takes the next lower negative value, so no fake id clashes
 * with a server id.
 */
object FakeEventConstants {
    @JvmField
    var FAKE_ID: Long = 0L
}
