package ru.weldalix.chat.chatsdk.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.controller.ChatController

/**
 * Screen of the OFFLINE state: the showcase's operators-offline text, or the default one.
 */
class ChatOfflineFragment : BaseChatFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.nchat_fragment_offline, container, false)

    override fun onChatServiceConnected() {
        // The text is shown on every resume, so nothing is needed once.
    }

    override fun onResumeWithChatController(chatController: ChatController) {
        findViewById<TextView>(R.id.offline_message).text =
            chatController.offlineModeMessage ?: getString(R.string.nchat_offline_mode_default_message)
    }

    companion object {
        fun newInstance(): ChatOfflineFragment = ChatOfflineFragment()
    }
}
