/*
 * Wraps a failure that stops playback from starting, keeping it as cause.
 */
package ru.weldalix.chat.chatsdk.audioplayer.presentation

class StartPlayException(cause: Throwable) : Exception(cause)
