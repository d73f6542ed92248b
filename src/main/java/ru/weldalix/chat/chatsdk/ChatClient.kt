/*
 * Keeps one process-wide ChatClient that owns a single ChatController and starts ChatService to
 * host it. The first start call builds the controller and enqueues the service work, and the
 * service then registers itself through setChatService, which hands it the current controller. A
 * headless start marks the client so that kill clears the controller and stops the service only
 * when forced.
 */
package ru.weldalix.chat.chatsdk

import android.content.Context
import android.content.Intent
import android.util.Log
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData
import ru.weldalix.chat.chatsdk.controller.ChatController
import ru.weldalix.chat.chatsdk.service.ChatService

class ChatClient private constructor() {

	companion object {
		private val TAG: String = ChatClient::class.java.canonicalName
		@Volatile private var instance: ChatClient? = null
		@JvmField var chatInForeground = false

		@JvmStatic
		fun get(): ChatClient =
			instance
				?: synchronized(ChatClient::class.java) {
					// Double-checked locking: the second null check inside the lock stops two
					// racing threads from each creating an instance.
					instance ?: ChatClient().also { instance = it }
				}
	}

	private var chatController: ChatController? = null
	private var chatService: ChatService? = null
	/**
	 * Set by either headless start and never reset here, so after one headless start every
	 * non-forced kill does nothing.
	 */
	private var startedBackground = false

	/**
	 * One-shot: called with the controller on the next start call and then cleared, even when that
	 * call reuses an existing controller.
	 */
	var onChatControllerCreatedListener: ((ChatController) -> Unit)? = null

	fun getChatService(): ChatService? = chatService
	fun getChatController(): ChatController? = chatController

	fun startHeadless(
		context: Context,
		appToken: String?,
		authData: AuthData?,
		appPushId: String?,
		config: Config
	): ChatController {
		startedBackground = true
		return startController(context, appToken, authData, appPushId,
			config)
	}

	fun startHeadless(
		context: Context,
		appToken: String?,
		authData: AuthData?,
		appPushId: String?
	): ChatController {
		startedBackground = true
		return startController(context, appToken, authData, appPushId,
			null)
	}

	fun startNormal(
		context: Context,
		appToken: String?,
		authData: AuthData?,
		appPushId: String?,
		config: Config
	): ChatController {
		return startController(context, appToken, authData, appPushId,
			config)
	}

	fun startNormal(
		context: Context,
		appToken: String?,
		authData: AuthData?,
		appPushId: String?
	): ChatController {
		return startController(context, appToken, authData, appPushId,
			null)
	}

	private fun startController(
		context: Context,
		appToken: String?,
		authData: AuthData?,
		appPushId: String?,
		config: Config?
	): ChatController {
		// Later start calls reuse the existing controller and ignore their token, auth data, push
		// id and config.
		if (chatController != null) {
			Log.i(TAG, "Chat Controller already exists")
		} else {
			chatController = if (config == null) {
				ChatController(context, appToken, authData, appPushId)
			} else {
				ChatController(context, appToken, authData, appPushId, config)
			}
			Log.i(TAG, "Created chat controller")
			startService(context.applicationContext)
		}
		// Safe to unwrap, because both branches leave the controller set.
		val controller = chatController!!
		onChatControllerCreatedListener?.invoke(controller)
		onChatControllerCreatedListener = null
		return controller
	}

	private fun startService(context: Context) {
		val intent = Intent(context, ChatService::class.java)
		ChatService.enqueueWork(context, intent)
	}

	fun kill(forcefully: Boolean) {
		if (!startedBackground || forcefully) {
			chatController = null
			chatService?.chatController = null
			chatService?.stopSelf()
		}
	}

	fun setChatService(chatService: ChatService) {
		// The service gets whatever controller exists now, which is null if no start call has run
		// yet.
		chatService.chatController = chatController
		this.chatService = chatService
	}

	fun setNewAuthData(authData: AuthData) {
		// Does nothing until a service has registered and holds a controller.
		chatService?.chatController?.changeAuthData(authData)
	}

}
