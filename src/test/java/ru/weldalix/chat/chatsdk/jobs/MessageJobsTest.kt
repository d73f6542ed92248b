/*
 * Tests what the visitor can do with a single message through the dialog that tapping a bubble
 * opens: reply, copy, resend and delete. bubble finds the shown message text in the list, tap
 * sends a down-and-up touch pair to it, and menuFor reads which of the four dialog buttons are
 * shown. serverRefuses empties the server's session map through reflection while a block runs and
 * always puts the entries back, so messages sent inside the block fail and later ones go through.
 */
package ru.weldalix.chat.chatsdk.jobs

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.weldalix.chat.chatsdk.ChatTestBase
import ru.weldalix.chat.chatsdk.R

/** What the visitor does with a message of the conversation. */
class MessageJobsTest : ChatTestBase() {

    /**
     * The messages RecyclerView, which bubble searches for message_text views.
     */
    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.messages_list)

    /** The shown text of the message [text] in the list. */
    private fun bubble(activity: Activity, text: String): TextView? {
        // Searches depth-first and returns the first message_text whose text equals the given text
        // exactly and which is shown; the cast is reached only for views that already have that
        // id.
        fun find(v: View): TextView? = when {
            v.id == R.id.message_text && (v as TextView).text.toString() == text && v.isShown -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(list(activity))
    }

    /** The list row that holds [view]. */
    private fun row(view: View): View = if (view.parent is RecyclerView) view else row(view.parent as View)

    private fun tap(view: View) {
        // Down and up share one timestamp at point (1, 1), so the bubble receives a short tap
        // through the touch path instead of performClick.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1f, 1f, 0))
        pump()
    }

    /** Taps the message and returns the context menu's buttons that are offered. */
    private fun menuFor(activity: Activity, text: String): Map<Int, View> {
        tap(bubble(activity, text)!!)
        // The menu must be the latest dialog and must be showing after the tap.
        val dialog = ShadowDialog.getLatestDialog()!!
        assertTrue(dialog.isShowing)
        // Only the buttons that are shown are kept, so the key set tells which actions the dialog
        // offers for this message.
        return listOf(R.id.message_reply_button, R.id.message_copy_button, R.id.message_resend_button,
            R.id.message_delete_button).mapNotNull { id -> dialog.findViewById<View>(id).takeIf { it.isShown }?.let { id to it } }.toMap()
    }

    /** The visitor's calls are refused (no session at the server) while [block] runs. */
    private fun serverRefuses(block: () -> Unit) {
        @Suppress("UNCHECKED_CAST")
        val sessions = stub.javaClass.getDeclaredField("sessions").apply { isAccessible = true }.get(stub)
            as MutableMap<String, Any>
        // The entries are copied before clear, and the finally block restores them, so the server
        // accepts calls again even if the block throws.
        val saved = HashMap(sessions)
        sessions.clear()
        try {
            block()
        } finally {
            sessions.putAll(saved)
        }
    }

    @Test
    fun replyQuotesTheOperatorMessage() {
        val activity = startDialog("Какой у вас номер заказа?")
        val buttons = menuFor(activity, "Какой у вас номер заказа?")
        // An operator's message offers reply and copy only.
        assertEquals(setOf(R.id.message_reply_button, R.id.message_copy_button), buttons.keys)
        buttons.getValue(R.id.message_reply_button).performClick()
        val bar = visible<View>(activity, R.id.reply_linear_layout)!!
        // The reply bar shows the quoted author and text, in that order.
        assertEquals(listOf("Анна", "Какой у вас номер заказа?"), texts(bar))

        tapSend(activity, "Заказ 42")
        waitUntil("reply at the server") { visitorTexts().contains("Заказ 42") }
        val question = lastConversation().events.first { it.textView?.text == "Какой у вас номер заказа?" }
        // The last event at the server must reply to the question's event id.
        assertEquals(question.id, lastConversation().events.last().reply.eventId)
        assertNull(visible<View>(activity, R.id.reply_linear_layout))
        waitUntil("quote in the sent bubble") {
            // The quote is looked for anywhere in the row that holds the sent bubble, not only in
            // its text view.
            bubble(activity, "Заказ 42")?.let { texts(row(it)).contains("Какой у вас номер заказа?") } == true
        }
    }

    @Test
    fun copyPutsTheMessageTextOnTheClipboard() {
        val activity = startDialog("Код подтверждения: 5821")
        menuFor(activity, "Код подтверждения: 5821").getValue(R.id.message_copy_button).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Код подтверждения: 5821", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Текст скопирован", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedMessageIsResentOrDeleted() {
        val activity = startDialog("Слушаю вас")
        serverRefuses {
            tapSend(activity, "Первая попытка")
            tapSend(activity, "Лишнее сообщение")
            idleFor(500)
        }
        assertFalse(visitorTexts().contains("Первая попытка"))
        val buttons = menuFor(activity, "Лишнее сообщение")
        // A failed message of the visitor offers resend, delete and copy, and no reply.
        assertEquals(setOf(R.id.message_resend_button, R.id.message_delete_button, R.id.message_copy_button), buttons.keys)
        buttons.getValue(R.id.message_delete_button).performClick()
        waitUntil("deleted bubble gone") { bubble(activity, "Лишнее сообщение") == null }

        menuFor(activity, "Первая попытка").getValue(R.id.message_resend_button).performClick()
        waitUntil("resent message at the server") { visitorTexts().contains("Первая попытка") }
        waitUntil("resent bubble") { bubble(activity, "Первая попытка") != null }
        tapSend(activity, "Спасибо")
        waitUntil("next message") { visitorTexts().contains("Спасибо") }
        // The deleted message never reached the server and the resent one arrived exactly once,
        // before Спасибо.
        assertEquals(listOf("Первая попытка", "Спасибо"), visitorTexts())
    }
}
