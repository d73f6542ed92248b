/*
 * Exercises the ways a host app starts and drives the chat: ChatActivity opened with auth data,
 * ChatFragment embedded in a host screen with or without its own config, a headless controller
 * bound to ChatService, switching visitors, sending a message from the app, the voice-helper
 * input, push ids, and moving a running chat to a second server. State is reached through the
 * ChatClient singleton, whose current ChatController the engine getter reads on each use. Tests
 * check both the screen and what the operator sees at the server.
 */
package ru.weldalix.chat.chatsdk.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import ru.weldalix.chat.chatsdk.ChatClient
import ru.weldalix.chat.chatsdk.ChatTestBase
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.activity.ChatActivity
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData
import ru.weldalix.chat.chatsdk.controller.ChatController
import ru.weldalix.chat.chatsdk.controller.ChatState
import ru.weldalix.chat.chatsdk.controller.WebSocketController.WebSocketState
import ru.weldalix.chat.chatsdk.fragment.ChatFragment
import ru.weldalix.chat.chatsdk.service.ChatService
import ru.weldalix.stubs.chat.ChatServerStub

/** The ways a host app starts and drives the chat. */
class EntryJobsTest : ChatTestBase() {

    /**
     * A getter, so it always follows the controller ChatClient currently holds; !! fails at once
     * if there is none.
     */
    private val engine: ChatController get() = ChatClient.get().getChatController()!!

    /**
     * first() throws if no visitor with that name has reached the server yet.
     */
    private fun visitor(name: String) = operator.visitors().first { it.username == name }

    private fun prechatShown(activity: Activity) = visible<View>(activity, R.id.submit_prechat) != null

    /** Plays the system's part: runs the work that ChatClient enqueued for ChatService. */
    private fun runChatServiceJob() {
        // onHandleWork is protected, so it is made accessible by reflection and invoked with an
        // empty Intent.
        val service = Robolectric.buildService(ChatService::class.java).create().get()
        ChatService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, Intent())
    }

    @Test
    fun activityOpensChatForTheUserAndKeepsOneFragmentWhenRecreated() {
        // The extra city attribute must arrive on the server's visitor record.
        val chat = openChat(AuthData("anna").apply { put("city", "Омск") })
        waitUntil("prechat form") { prechatShown(chat.get()) }
        assertTrue(shows(chat.get(), "Чат"))
        assertEquals("Омск", visitor("anna").attributes["city"])

        // Recreation must neither add a second ChatFragment nor register the visitor again.
        chat.recreate()
        waitUntil("prechat after recreation") { prechatShown(chat.get()) }
        assertEquals(1, chat.get().supportFragmentManager.fragments.count { it is ChatFragment })
        assertEquals(1, operator.visitors().size)
    }

    @Test
    fun fragmentInHostScreenShowsPrechatInItsContainer() {
        // With its own config, the embedded fragment starts the session itself and shows the
        // prechat form in the host's container.
        val container = embed(ChatFragment.newInstance(null, config, null, null))
        waitUntil("prechat in the host's container") {
            container.findViewById<View>(R.id.submit_prechat)?.isShown == true
        }
        assertEquals(1, operator.visitors().size)
    }

    @Test
    fun fragmentWithoutConfigShowsTheRunningDialog() {
        // Here the session is started through startNormal before any fragment exists.
        ChatClient.get().startNormal(RuntimeEnvironment.getApplication(), null, AuthData("lev"), null, config).start()
        waitUntil("session with the socket up") { engine.webSocketController.socketState == WebSocketState.CONNECTED }
        operator.startConversation(visitor("lev").id, "Здравствуйте, lev!")
        waitUntil("dialog") { engine.chatState == ChatState.DIALOG }
        // With no config, the fragment attaches to the running controller and shows the dialog's
        // input.
        val container = embed(ChatFragment.newInstance(null, null, null, null))
        waitUntil("dialog in the host's container") { container.findViewById<View>(R.id.input_text)?.isShown == true }
    }

    @Test
    fun headlessEngineRunsSessionAndOnlyForcedKillStopsIt() {
        val app = RuntimeEnvironment.getApplication()
        var created: ChatController? = null
        // The listener receives each controller created, so assertSame checks that startHeadless
        // returned the one it reported.
        ChatClient.get().onChatControllerCreatedListener = { created = it }
        val headless = ChatClient.get().startHeadless(app, null, AuthData("ivan"), null, config)
        assertSame(headless, created)
        runChatServiceJob()
        // After the service's job has run, the service holds the same controller.
        assertSame(headless, ChatClient.get().getChatService()!!.chatController)

        headless.start()
        waitUntil("session at the server") { headless.chatState == ChatState.PRECHAT }
        assertEquals(listOf("ivan"), operator.visitors().map { it.username })
        // A normal start with other auth data while the headless one runs returns the existing
        // controller instead of a new one.
        assertSame(headless, ChatClient.get().startNormal(app, null, AuthData("other"), null, config))

        // kill(false) leaves the headless controller in place; only kill(true) clears both
        // ChatClient's and the service's reference.
        ChatClient.get().kill(false)
        assertSame(headless, ChatClient.get().getChatController())
        ChatClient.get().kill(true)
        assertNull(ChatClient.get().getChatController())
        assertNull(ChatClient.get().getChatService()!!.chatController)
    }

    @Test
    fun newAuthDataSwitchesTheVisitor() {
        val activity = startDialog("Здравствуйте, anna!", "anna")
        runChatServiceJob()
        // The running chat switches visitors: the new visitor appears at the server, the prechat
        // form returns and the old greeting is gone.
        ChatClient.get().setNewAuthData(AuthData("boris"))
        waitUntil("prechat of the new visitor") {
            operator.visitors().any { it.username == "boris" } && prechatShown(activity)
        }
        assertFalse(shows(activity, "Здравствуйте, anna!"))
        beginDialog("Вопрос Бориса", "Борис") { activity }
    }

    @Test
    fun hostAppMessageIsSentInTheDialog() {
        val activity = startDialog("Здравствуйте, vera!", "vera")
        // The message must reach both the conversation at the server and the screen.
        engine.sendMessage("Сообщение из приложения", "host-1")
        waitUntil("message at the server") {
            lastConversation().events.any { it.textView?.text == "Сообщение из приложения" }
        }
        waitUntil("message on screen") { shows(activity, "Сообщение из приложения") }
    }

    /** Opens the chat of [user] with the voice-helper input, as ChatActivity.start from a host activity. */
    private fun voiceHelperChat(user: String): ActivityController<ChatActivity> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // ChatActivity.start only fires an intent; that intent is taken from the host's shadow and
        // used to build ChatActivity, with the voice-helper theme set before setup.
        ChatActivity.start(host, AuthData(user), config, null, null)
        return Robolectric.buildActivity(ChatActivity::class.java, shadowOf(host).nextStartedActivity)
            .also { it.get().setTheme(R.style.ChatUITheme_VoiceHelper) }
    }

    @Test
    fun hostAppOpensVoiceHelperInTheDialog() {
        val activity = startDialog("Здравствуйте, gleb!", "gleb", voiceHelperChat("gleb").setup())
        // The panel stays hidden until showVoiceHelper is called.
        assertNull(visible<View>(activity, R.id.voice_helper_layout))
        engine.showVoiceHelper()
        waitUntil("voice helper panel") { visible<View>(activity, R.id.voice_helper_layout) != null }
    }

    @Test
    fun voiceHelperOpenedDuringThePrechatShowsInTheConversation() {
        val activity = voiceHelperChat("vera").setup().get()
        waitUntil("prechat") { prechatShown(activity) }
        engine.showVoiceHelper()
        // Opened during the prechat, the voice-helper panel serves as the input once the dialog
        // begins.
        beginDialog(input = R.id.voice_helper_layout) { activity }
    }

    @Test
    fun pushIdReachesTheServerAtStartAndWhenChanged() {
        // The push id given at start must arrive as the visitor's APP_PUSH_ID attribute.
        openChat(AuthData("oleg"), appPushId = "push-1")
        waitUntil("push id with welcome") {
            operator.visitors().any { it.username == "oleg" && it.attributes["APP_PUSH_ID"] == "push-1" }
        }
        engine.setAppPushId("push-2")
        waitUntil("new push id") { visitor("oleg").attributes["APP_PUSH_ID"] == "push-2" }
    }

    @Test
    fun newConfigMovesTheRunningChatToAnotherServer() {
        val app = RuntimeEnvironment.getApplication()
        ChatClient.get().startNormal(app, null, null, null, config).start()
        waitUntil("session at the first server") { engine.chatState == ChatState.PRECHAT }
        val other = ChatServerStub.start(0, 0)
        try {
            val newConfig = Config(other.apiHost(), other.wsHost(), 1)
            // Embedding a fragment with the new config moves the running engine: the second server
            // gets one visitor, the prechat shows, and engine.apiHost changes.
            val container = embed(ChatFragment.newInstance(null, newConfig, null, null, true))
            val host = container.context as Activity
            waitUntil("session at the new server") {
                other.operator().visitors().size == 1 && container.findViewById<View>(R.id.submit_prechat)?.isShown == true
            }
            assertEquals(other.apiHost(), engine.apiHost)

            // Outside debug mode the reset only says so.
            ChatActivity.resetSessionForTestApp(host, null, newConfig, null, null)
            assertEquals("resetSessionForTestApp используется только для дебаг режима", ShadowToast.getTextOfLatestToast())
            // No activity is started by the reset.
            assertNull(shadowOf(host).nextStartedActivity)
        } finally {
            // The second server is stopped in finally, so a failed assertion does not leave it
            // running.
            other.stop()
        }
    }
}
