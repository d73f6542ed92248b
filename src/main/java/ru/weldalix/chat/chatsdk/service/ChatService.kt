package ru.weldalix.chat.chatsdk.service

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import ru.weldalix.chat.chatsdk.ChatClient
import ru.weldalix.chat.chatsdk.controller.ChatController

/**
 * Background service that ChatClient enqueues when it creates the chat engine. It registers with
 * ChatClient, which hands it the running ChatController to keep.
 */
class ChatService : JobIntentService() {

    var chatController: ChatController? = null

    override fun onHandleWork(intent: Intent) {
        ChatClient.get().setChatService(this)
    }

    companion object {
        private const val JOB_ID = 1

        @JvmStatic
        fun enqueueWork(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(context, ChatService::class.java, JOB_ID, intent)
        }
    }
}
