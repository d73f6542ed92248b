/*
 * A showcase form field: a nullable title and a required flag, which Gson reads from the JSON key
 * "required".
 */
package ru.weldalix.chat.chatsdk.chatapi.model.showcase

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ChatShowcaseField(
    val title: String?,
    @SerializedName("required") val isRequired: Boolean
) : Serializable
