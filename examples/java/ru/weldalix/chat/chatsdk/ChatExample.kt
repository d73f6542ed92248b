/*
 * Plays a visitor against the chat server stub under Robolectric. System properties choose the
 * name, the message and an optional user. The Intent that ChatActivity.start records on a bare
 * host activity is replayed into a real ChatActivity. waitFor pumps the main looper until the
 * screen reaches the expected state, and the screen is dumped as text by walking the decor view.
 * The second wait searches that same dump for the sent message.
 */
package ru.weldalix.chat.chatsdk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.weldalix.chat.chatsdk.activity.ChatActivity
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData
import ru.weldalix.chat.chatsdk.ui.internal.AttributesView

/**
 * Does the host app's part and no more: opens the chat with ChatActivity.start against the running chat server
 * stub (the hosts in the SDK's resources), prints the screen, fills the prechat form with the visitor's name and
 * first message or sends the message in the conversation, and prints the screen again.
 * Run (README): mvn -q test -Dtest=ChatExample -Dsurefire.failIfNoSpecifiedTests=false -Dname=Анна -Dmessage=Привет [-Duser=anna]
 */
@RunWith(RobolectricTestRunner::class)
class ChatExample {

    @Test
    fun run() {
        val name = System.getProperty("name", "Анна")
        val message = System.getProperty("message", "Здравствуйте!")
        val user = System.getProperty("user", "")
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val config = Config(host.getString(R.string.nchat_api_host), host.getString(R.string.nchat_ws_host),
            host.resources.getInteger(R.integer.nchat_showcase_id).toLong())
        // An empty or absent -Duser gives null AuthData.
        val authData = if (user.isEmpty()) null else AuthData(user)
        ChatActivity.start(host, authData, config, null, null)
        // Under Robolectric, start only records the Intent; nextStartedActivity takes it and setup
        // drives the new activity to resumed.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()

        // A shown attributes view with no children yet does not count, so the form is filled only
        // once its fields exist.
        waitFor { (visible(chat, R.id.attributes_view) && chat.findViewById<ViewGroup>(R.id.attributes_view).childCount > 0) || visible(chat, R.id.input_text) }
        print("Screen", chat)
        if (visible(chat, R.id.attributes_view)) {
            val fields = editTexts(chat.findViewById(R.id.attributes_view))
            // The first field takes the name and the last the message; with a single field both
            // land in it and the message is what stays.
            fields.first().setText(name)
            fields.last().setText(message)
            chat.findViewById<View>(R.id.submit_prechat).performClick()
        } else {
            chat.findViewById<EditText>(R.id.input_text).setText(message)
            chat.findViewById<View>(R.id.send).performClick()
        }
        waitFor { visible(chat, R.id.input_text) && lines(chat.window.decorView).any { it.contains(message) } }
        print("Screen after sending", chat)
    }

    private fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id)?.isShown == true

    /**
     * The condition is checked before each pass, so one that is already true costs no wait.
     * Otherwise the loop idles the main looper every 50 ms and fails with IllegalStateException
     * after 20 s. Once true, 20 rounds of idle plus 25 ms sleep, about half a second, let the
     * screen settle.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "the chat did not load: is the stub running?" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
    }

    private fun editTexts(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { editTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Branch order matters: EditText and Button are TextViews, so they are matched first. A hidden
     * view yields nothing and hides its whole subtree, an empty field shows its hint, and a
     * clickable ImageView is named by its resource entry name.
     */
    private fun lines(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is EditText -> listOf("[field: ${v.text.ifEmpty { v.hint ?: "" }}]")
        v is Button -> listOf("[button: ${v.text}]")
        v is TextView -> if (v.text.isBlank()) emptyList() else listOf(v.text.toString())
        v is ImageView && v.isClickable -> listOf("[${v.resources.getResourceEntryName(v.id)}]")
        v is ViewGroup -> (0 until v.childCount).flatMap { lines(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun print(title: String, activity: Activity) {
        println("===== $title =====")
        lines(activity.window.decorView).forEach { println("  $it") }
    }
}
