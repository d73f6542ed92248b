/*
 * Text-to-speech error type; its optional message defaults to null and goes to ChatError.
 */
package ru.weldalix.chat.chatsdk.model.errors

data class TextToSpeechError(override val message: String? = null) : ChatError(message)
