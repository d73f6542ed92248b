package ru.weldalix.chat.chatsdk.chatapi.dto.request

/**
 * The video-call page's WebRTC offer ({type, sdp}) or ICE candidate ({candidate, sdpMid,
 * sdpMLineIndex}), passed on to the server.
 */
class ChatVideoCallRequest(
    val type: String?,
    val sdp: String?,
    val candidate: String?,
    val sdpMid: String?,
    val sdpMLineIndex: Int?
)
