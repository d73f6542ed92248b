/*
 * Drives a visitor's chat against a live operator and checks that each server action shows up on
 * screen without a reload: incoming messages, delivery and read ticks, typing, operator changes,
 * service events and quotes. Every test starts from startDialog, which waits for the prechat form
 * and a CONNECTED socket and only then has the operator greet. The tests then act through
 * `operator` and wait for the screen or the server records to catch up. Server-side fields that
 * the client updates are read inside synchronized(operator), and the Picasso and quote lookups are
 * moved on by advancing the clock inside the wait conditions.
 */
package ru.weldalix.chat.chatsdk.jobs

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.weldalix.chat.chatsdk.ChatTestBase
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.activity.ChatActivity
import ru.weldalix.chat.chatsdk.ChatClient
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData
import ru.weldalix.chat.chatsdk.controller.WebSocketController.WebSocketState
import ru.weldalix.stubs.chat.ChatStore

/** Opens the chat of the visitor [name] (by [chat]) and lets the operator Анна start the dialog with [greeting]. */
internal fun ChatTestBase.startDialog(greeting: String = "Здравствуйте! Чем помочь?", name: String = "petr",
                                      chat: ActivityController<ChatActivity> = openChat(AuthData(name))): ChatActivity {
    // The operator waits until both the prechat button is visible and the socket is CONNECTED, so
    // the greeting is sent to a client that is already listening.
    val activity = chat.get()
    waitUntil("prechat of $name with the socket up") {
        visible<View>(activity, R.id.submit_prechat) != null &&
            ChatClient.get().getChatController()?.webSocketController?.socketState == WebSocketState.CONNECTED
    }
    // first throws NoSuchElementException if the server has no visitor with this username, so a
    // failed login shows up here rather than as a timeout later.
    operator.startConversation(operator.visitors().first { it.username == name }.id, greeting)
    // The dialog counts as started only once the input field replaces the prechat form and the
    // greeting has a row of its own.
    waitUntil("dialog") { visible<EditText>(activity, R.id.input_text) != null && rowWith(activity, greeting) != null }
    return activity
}

/** The texts of the visitor's messages at the server. */
internal fun ChatTestBase.visitorTexts() = lastConversation().events.filter { it.direction == "FROM_VISITOR" }.map { it.textView.text }

/**
 * The reified T lets callers write views<TextView>(list) and get only the views of that class
 * found under root.
 */
internal inline fun <reified T : View> ChatTestBase.views(root: View): List<T> = allViews(root).filterIsInstance<T>()

class LiveJobsTest : ChatTestBase() {

    // Gives the drawable resource id of the status icon in the row showing text, taken from the
    // Robolectric shadow. It is null if there is no such row, no status view or no drawable, so
    // the waits below simply keep trying until the expected tick appears.
    private fun statusOf(activity: Activity, text: String): Int? =
        rowWith(activity, text)?.findViewById<ImageView>(R.id.message_status)?.drawable
            ?.let { shadowOf(it).createdFromResId }

    @Test
    fun operatorMessageArrivesLive() {
        val activity = startDialog()
        operator.sendText(lastConversation().id, "Смотрю ваш заказ")
        waitUntil("operator message on screen") { rowWith(activity, "Смотрю ваш заказ") != null }
        val s = screen(activity)
        // The greeting was already on screen before the new message was sent, so the live message
        // has to come after it in the screen text.
        assertTrue(s.indexOf("Здравствуйте! Чем помочь?") < s.indexOf("Смотрю ваш заказ"))
    }

    @Test
    fun operatorMessageIsMarkedDeliveredAndRead() {
        val activity = startDialog()
        val answer = operator.sendText(lastConversation().id, "Заказ в пути")
        waitUntil("message shown") { rowWith(activity, "Заказ в пути") != null }
        waitUntil("delivered and read at the server") {
            // Both timestamps must be set before the wait ends, which shows the client reported
            // the message as both delivered and read.
            synchronized(operator) { answer.deliverTimestamp != null && answer.readTimestamp != null }
        }
    }

    @Test
    fun visitorMessageTicksFollowTheOperator() {
        val activity = startDialog()
        val c = lastConversation().id
        send(activity, "Вопрос о доставке")
        // A freshly sent message shows the pending marker until the operator side acts on the
        // conversation.
        waitUntil("pending tick") { statusOf(activity, "Вопрос о доставке") == R.drawable.nchat_marker_pending }
        // The test expects the operator opening the conversation to turn the tick into delivered,
        // and the operator's read call to turn it into read.
        operator.conversation(c)
        waitUntil("delivered tick") { statusOf(activity, "Вопрос о доставке") == R.drawable.nchat_marker_delivered }
        operator.read(c)
        waitUntil("read tick") { statusOf(activity, "Вопрос о доставке") == R.drawable.nchat_marker_read }
    }

    @Test
    fun typingIsShownAndSent() {
        val activity = startDialog()
        val conv = lastConversation()
        val typing = activity.findViewById<TextView>(R.id.operator_is_typing)
        operator.typing(conv.id)
        // The typing line names the operator who started the dialog.
        waitUntil("operator typing") { typing.text.toString() == "Анна печатает..." }
        operator.sendText(conv.id, "Готово")
        // The operator's message must both clear the typing line and appear as a row, so the test
        // checks that the message itself ends the typing state.
        waitUntil("typing cleared by the message") { typing.text.isEmpty() && rowWith(activity, "Готово") != null }

        type(activity.findViewById(R.id.input_text), "Спасибо")
        // visitorTypingAt stays at 0 until the server has received a typing event from this
        // visitor.
        waitUntil("visitor typing at the server") { synchronized(operator) { conv.visitorTypingAt > 0 } }
    }

    @Test
    fun operatorChangeUpdatesToolbarAndAttach() {
        val activity = startDialog()
        val c = lastConversation().id
        val name = activity.findViewById<TextView>(R.id.operator_name)
        val attach = activity.findViewById<View>(R.id.attach)
        // Before any reassignment the toolbar shows Анна and the attach button is shown.
        waitUntil("operator in the toolbar") { name.text.toString() == "Анна" && attach.isShown }
        operator.assign(c, 1)
        // After assign(c, 1) the test expects the name Бот and no attach button.
        waitUntil("bot in the toolbar, no attachments") { name.text.toString() == "Бот" && !attach.isShown }
        // Android creates the manifest's providers at the start, Robolectric when they are first asked for
        activity.contentResolver.acquireContentProviderClient("ru.weldalix.chat.chatsdk.com.squareup.picasso")!!.close()
        val avatar = activity.findViewById<ImageView>(R.id.operator_avatar)
        // After assign(c, 3) the name becomes Олег, and the avatar is checked for a loaded
        // BitmapDrawable, not just for being visible.
        operator.assign(c, 3)
        waitUntil("expert's avatar in the toolbar") {
            advance(100) // Picasso's dispatcher batches its results on the clock
            name.text.toString() == "Олег" && avatar.isShown && avatar.drawable is BitmapDrawable
        }
    }

    @Test
    fun serviceEventsShowInTheTimeline() {
        val activity = startDialog()
        val c = lastConversation().id
        // Four service events are sent: agent handling, a queued-transfer notice, a SYSTEM event
        // with an empty text, and the resolution.
        operator.send(c, "AGENT_HANDLING", null, null)
        operator.send(c, "SYSTEM", ChatStore.TextView("Диалог переведён в очередь"), null)
        operator.send(c, "SYSTEM", ChatStore.TextView(""), null)
        operator.resolve(c)
        waitUntil("service events") {
            val s = screen(activity)
            listOf("Оператор подключился к диалогу", "Оператор изучает ваш вопрос", "Диалог переведён в очередь",
                "Диалог завершён").all { it in s }
        }
        val list = activity.findViewById<RecyclerView>(R.id.messages_list)
        // The empty SYSTEM event must not leave a shown event_text row with no text.
        assertFalse(views<TextView>(list).any { it.id == R.id.event_text && it.isShown && it.text.isEmpty() })
    }

    @Test
    fun quotedMessageShowsAndTapScrollsToIt() {
        val activity = startDialog()
        val c = lastConversation().id
        send(activity, "Можно вернуть товар?")
        val asked = lastConversation().events.last()
        // Twelve answers after the question push it away from the latest messages, so the quote
        // has something to scroll to.
        repeat(12) { operator.sendText(c, "Ответ $it") }
        waitUntil("operator answers") { rowWith(activity, "Ответ 11") != null }
        quoteShowsAndTapScrollsToIt(activity, c, asked.id)
    }

    @Test
    fun quoteFromAnOlderConversationLoadsItsPagesOnce() {
        val first = startDialog("Разговор 1")
        send(first, "Можно вернуть товар?")
        val asked = lastConversation().events.last()
        // This ends as the id of conversation 6, the open one that the operator quotes into.
        var c = 0L
        for (i in 2..6) { // each fills the list, so the pages behind load only when asked for
            operator.resolve(lastConversation().id)
            c = operator.startConversation(lastConversation().visitorId, "Разговор $i").id
            repeat(12) { operator.sendText(c, "Ответ $i.$it") }
        }
        // The first chat is closed and the client is killed, so the reopened chat has to get the
        // older conversations from the server page by page.
        first.finish()
        ChatClient.get().kill(true)
        val activity = openChat(AuthData("petr")).get()
        // Ответ 6.11 is the last answer in the newest conversation, so it shows once the open
        // conversation has loaded.
        waitUntil("open conversation") { advance(100); rowWith(activity, "Ответ 6.11") != null }
        // the list may load a page or two on its own before it is laid out; the quoted one lies five pages back
        fun ids() = ChatClient.get().getChatController()!!.chatEvents.map { it.id }
        quoteShowsAndTapScrollsToIt(activity, c, asked.id)
        // Duplicate ids in chatEvents would mean a page was loaded twice while the list scrolled
        // back to the quoted message.
        assertEquals(ids().distinct(), ids())
    }

    /** The operator quotes [quoted] in [c]: the quote shows in the bubble, and a tap on it brings the original into view. */
    private fun quoteShowsAndTapScrollsToIt(activity: Activity, c: Long, quoted: Long) {
        // The fourth argument is the id of the quoted event, so the operator's text is sent as a
        // reply to it.
        operator.send(c, "TEXT", ChatStore.TextView("Да, в течение 14 дней"), quoted)
        val list = activity.findViewById<RecyclerView>(R.id.messages_list)
        waitUntil("quote in the operator bubble") {
            advance(100) // the quoted message is looked up on a timer
            rowWith(activity, "Да, в течение 14 дней")?.let { texts(it).contains("Можно вернуть товар?") } == true
        }
        fun original() = views<TextView>(list).any { it.id == R.id.message_text && it.text.toString() == "Можно вернуть товар?" }
        // Before the tap, the quoted message must not be among the list's current rows, or the
        // scroll check below would prove nothing.
        assertFalse(original())
        // The click goes to the reply bubble inside the operator's row, not to the row as a whole.
        rowWith(activity, "Да, в течение 14 дней")!!.findViewById<View>(R.id.reply_bubble_layout).performClick()
        waitUntil("original in view") { advance(100); original() }
    }
}
