package ru.weldalix.chat.chatsdk.chatapi.model.showcase

/**
 * The showcase (widget) settings. blocked and blockedText are components 13 and 14.
 */
data class ChatShowcase(
    val messagePlaceholder: String?,
    val welcomeText: String?,
    val useAttaches: Boolean,
    val offlineAnswerText: String?,
    val routeToOperatorAlreadyAvailable: Boolean,
    val useVideo: Boolean,
    val useSendHistory: Boolean,
    val useAutocomplete: Boolean,
    val routeText: String?,
    val assignText: String?,
    val resolveText: String?,
    val agentHandlingText: String?,
    val blocked: Boolean,
    val blockedText: String?,
    val rateText: String?
)
