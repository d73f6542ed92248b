package ru.weldalix.chat.chatsdk.chatapi.dto.response

import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcase

/**
 * The prechat form: the fields asked while operators are offline and those asked always.
 */
class ChatWelcomeDataResponse(
    val showcase: ChatShowcase,
    val offlineFields: List<ChatInitField>,
    val commonOnlineFields: List<ChatInitField>
)
