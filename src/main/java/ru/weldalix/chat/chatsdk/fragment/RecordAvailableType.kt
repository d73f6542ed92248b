package ru.weldalix.chat.chatsdk.fragment

/**
 * Тип записи, доступный на экране чата.
 */
sealed class RecordAvailableType {

    /**
     * Each case is a stateless singleton, so an exhaustive `when` over the sealed class needs no
     * else branch.
     */
    object None : RecordAvailableType()
    object VoiceMessages : RecordAvailableType()
    object VoiceHelper : RecordAvailableType()
}
