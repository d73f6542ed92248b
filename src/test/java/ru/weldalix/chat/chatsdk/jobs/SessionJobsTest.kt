package ru.weldalix.chat.chatsdk.jobs

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.weldalix.chat.chatsdk.ChatTestBase
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.ui.internal.AttributesView

class SessionJobsTest : ChatTestBase() {

    @Test
    fun prechatSubmitStartsConversationWithTheQuestion() {
        val activity = openChat().get()
        waitUntil("prechat form") { visible<AttributesView>(activity, R.id.attributes_view) != null }
        val fields = activity.findViewById<AttributesView>(R.id.attributes_view)
        val inputs = ArrayList<EditText>()
        fun collect(v: android.view.View) {
            if (v is EditText) inputs.add(v)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(fields)
        type(inputs.first(), "Анна")
        type(inputs.last(), "Не проходит оплата")
        activity.findViewById<android.view.View>(R.id.submit_prechat).performClick()
        waitUntil("question in the conversation") {
            operator.conversations().isNotEmpty() && shows(activity, "Не проходит оплата") &&
                visible<EditText>(activity, R.id.input_text) != null
        }
        assertEquals("Не проходит оплата", lastConversation().events.first().textView.text)

        val input = activity.findViewById<EditText>(R.id.input_text)
        type(input, "Номер заказа 42")
        activity.findViewById<android.view.View>(R.id.send).performClick()
        waitUntil("message at the server") {
            lastConversation().events.any { it.textView?.text == "Номер заказа 42" }
        }
        waitUntil("message on screen") { shows(activity, "Номер заказа 42") }
        assertTrue(input.text.isEmpty())
    }
}
