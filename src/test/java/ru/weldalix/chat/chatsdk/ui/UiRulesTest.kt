package ru.weldalix.chat.chatsdk.ui

import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import ru.weldalix.chat.chatsdk.ChatTestBase
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.ui.ConnectionStateView.ConnectionState
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationAdapter
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationListItemWrapper
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageHolder
import ru.weldalix.chat.chatsdk.ui.internal.AttributesView

/** Issue 7: the rules of the UI classes that the jobs rest on. */
class UiRulesTest : ChatTestBase() {



    @Test
    fun eachConversationEventGetsItsHolderAndBlankServiceEventsAreLeftOut() {
        val activity = beginDialog("Вопрос")
        val c = lastConversation().id
        operator.assign(c, null)
        operator.sendText(c, "Текст")
        operator.sendButtons(c, "Кнопки", false, listOf(mapOf("key" to "a", "value" to "А")))
        operator.sendDetails(c, "Кратко", "Подробно")
        operator.sendTooltip(c, "Подсказка", "Пояснение")
        operator.requestLocation(c, "Где вы?")
        operator.sendFile(c, "photo.png", "image/png", ByteArray(8), null)
        operator.sendFile(c, "doc.pdf", "application/pdf", ByteArray(8), null)
        operator.send(c, JsonObject().apply { addProperty("type", "SYSTEM"); addProperty("text", "") })
        operator.send(c, JsonObject().apply { addProperty("type", "SYSTEM"); addProperty("text", "Конец") })
        val list = activity.findViewById<RecyclerView>(R.id.messages_list)
        val adapter = list.adapter as ConversationAdapter
        fun holders() = adapter.currentList.indices.filter { adapter.currentList[it].type == ConversationListItemWrapper.Type.ChatEvent }
            .map { adapter.onCreateViewHolder(list, adapter.getItemViewType(it)) }
        waitUntil("all events listed") {
            holders().map { it.javaClass.simpleName }.run { "MessageWithAttachmentHolder" in this && last() == "TextRowHolder" }
        }
        val rows = holders()
        assertEquals(adapter.currentList.map { it.item.javaClass.simpleName }.toString(),
            listOf("DateHolder", "MessageHolder", "TextRowHolder", "MessageHolder", "MessageWithButtonsHolder",
                "MessageWithDetailsHolder", "MessageWithTooltipHolder", "MessageWithLocationRequestHolder",
                "MessageWithImageHolder", "MessageWithAttachmentHolder", "TextRowHolder"),
            rows.map { it.javaClass.simpleName })
        assertNull((rows[1] as MessageHolder).operatorNameView)
        assertNotNull((rows[3] as MessageHolder).operatorNameView)
    }

    @Test
    fun connectionBannerAndElapsedTime() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.ChatUITheme)
        val banner = ConnectionStateView(context)
        val shown = ConnectionState.entries.map { banner.setState(it); banner.text.toString() to banner.visibility }
        assertEquals(listOf(
            context.getString(R.string.nchat_connection_state_connected) to View.GONE,
            context.getString(R.string.nchat_connection_state_connecting) to View.VISIBLE,
            context.getString(R.string.nchat_connection_state_disconnected) to View.VISIBLE,
        ), shown)
        assertEquals(listOf("0:00", "0:59", "1:05", "60:00"),
            listOf(0L, 59999L, 65000L, 3600000L).map { UiUtils.getElapsedTime(it) })
    }
}
