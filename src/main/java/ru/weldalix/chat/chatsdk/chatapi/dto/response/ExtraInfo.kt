/*
 * Serializable holder for the optional header text of a form sheet.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.response

import java.io.Serializable

class ExtraInfo(val header: String?) : Serializable
