/*
 * Holds Asr settings: a vendor, a grammar, four timeouts and a barge-in flag. Every field is
 * nullable and defaults to null, so any subset can be given.
 */
package ru.weldalix.chat.chatsdk.chatapi.model

data class AsrSettings(
    val vendor: String? = null,
    val grammar: String? = null,
    val speechCompleteTimeout: Int? = null,
    val recognitionTimeout: Int? = null,
    val speechIncompleteTimeout: Int? = null,
    val noInputTimeout: Int? = null,
    val allowBargeIn: Boolean? = null
)
