package ru.weldalix.chat.chatsdk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.weldalix.chat.chatsdk.activity.ChatActivity
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData
import ru.weldalix.chat.chatsdk.ui.internal.AttributesView
import ru.weldalix.stubs.chat.ChatServerStub
import ru.weldalix.stubs.chat.ChatStore

/**
 * Starts the chat server stub on free ports for each test and opens the chat as a host app does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ChatTestBase {
    lateinit var stub: ChatServerStub
    val operator: ChatStore get() = stub.operator()
    val config: Config get() = Config(stub.apiHost(), stub.wsHost(), 1)

    @Before
    fun startStub() {
        stub = ChatServerStub.start(0, 0)
        // Robolectric gives each test new app folders, while FileProvider keeps the roots it read first
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After
    fun stopStub() {
        // Lets running animations (a smooth scroll) end: Robolectric keeps their frame callbacks for the next test
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // ChatClient outlives a test (Robolectric does not reset it): stop the engine that used this stub
        ChatClient.get().kill(true)
        stub.stop()
    }

    /** Calls ChatActivity.start from a host activity and creates the activity it asked for. */
    fun openChat(authData: AuthData? = null, appPushId: String? = null): ActivityController<ChatActivity> {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ChatActivity.start(host, authData, config, null, appPushId)
        val intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
    }

    /** Places [fragment] in a container of a plain host activity, as a host app embeds the chat; gives the container. */
    fun embed(fragment: Fragment): FrameLayout {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val container = FrameLayout(host).apply { id = View.generateViewId() }
        host.setContentView(container)
        host.supportFragmentManager.beginTransaction().add(container.id, fragment).commit()
        return container
    }

    /**
     * Runs the main looper's due tasks, at most a few hundred: a running animation (a spinner) brings a new frame due
     * after each one, so idle() would not come back while it shows.
     */
    fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        var tasks = 0
        while (!looper.isIdle && tasks++ < 300) looper.runOneTask()
    }

    /** Runs the main looper until [condition] holds (network callbacks arrive from other threads). */
    fun waitUntil(what: String, timeoutMs: Long = 60000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            pump()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Lets pending work run for a while, for checks that something does not happen. */
    fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            pump()
            Thread.sleep(20)
        }
    }

    /** The texts of the visible text views below [root], top to bottom. */
    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun screen(activity: Activity): List<String> = texts(activity.window.decorView)

    fun shows(activity: Activity, text: String) = screen(activity).any { it.contains(text) }

    fun <T : View> visible(activity: Activity, id: Int): T? =
        activity.findViewById<T>(id)?.takeIf { it.isShown }

    fun type(view: EditText, text: String) {
        view.requestFocus()
        view.setText(text)
        pump()
    }

    /**
     * Opens the chat (by [open]), sends the prechat form with [name] and [question] and waits for the conversation
     * with the view [input] shown below it.
     */
    fun beginDialog(question: String = "Где мой заказ?", name: String = "Пётр",
                    input: Int = R.id.input_text, open: () -> ChatActivity = { openChat().get() }): ChatActivity {
        val activity = open()
        waitUntil("prechat form") { visible<AttributesView>(activity, R.id.attributes_view)?.childCount ?: 0 > 0 }
        val inputs = allViews(activity.findViewById(R.id.attributes_view)).filterIsInstance<EditText>()
        type(inputs.first(), name)
        type(inputs.last(), question)
        activity.findViewById<View>(R.id.submit_prechat).performClick()
        waitUntil("conversation") {
            operator.conversations().isNotEmpty() && rowWith(activity, question) != null &&
                visible<View>(activity, input) != null
        }
        return activity
    }

    /** Types [text] into the conversation input, taps send and waits until the server has it. */
    fun send(activity: Activity, text: String) {
        type(activity.findViewById(R.id.input_text), text)
        activity.findViewById<View>(R.id.send).performClick()
        waitUntil("$text at the server") { lastConversation().events.any { it.textView?.text == text } }
    }

    /** Taps send and waits, running nothing, until the server holds the attached file's upload. */
    fun sendUntilUploaded(activity: Activity) {
        val files = operator.javaClass.getDeclaredField("files").apply { isAccessible = true }.get(operator) as Map<*, *>
        activity.findViewById<View>(R.id.send).performClick()
        val end = System.currentTimeMillis() + 10000
        while (files.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    fun allViews(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()

    /** The shown row of the message list with a text view that reads [text]. */
    fun rowWith(activity: Activity, text: String): View? {
        val list = activity.findViewById<RecyclerView>(R.id.messages_list) ?: return null
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { row -> allViews(row).any { it is TextView && it.isShown && it.text.toString() == text } }
    }

    /** The last conversation the stub holds. */
    fun lastConversation(): ChatStore.Conversation = operator.conversations().last()
}
