/*
 * Robolectric tests of the chat UI that drive either a whole dialog screen or single views. The
 * dialog tests open a dialog with beginDialog and have the operator side post events into its
 * conversation. They then wait with waitUntil until the ConversationAdapter's currentList holds
 * those events, and create and bind holders by hand through the adapter instead of scrolling the
 * RecyclerView. The other tests build the view or adapter directly in a ContextThemeWrapper over
 * the test application with a chat theme, so no activity is involved.
 */
package ru.weldalix.chat.chatsdk.ui

import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import java.time.Duration
import java.util.Date
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.weldalix.chat.chatsdk.ChatTestBase
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection.TO_VISITOR
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute
import ru.weldalix.chat.chatsdk.model.event.ChatDate
import ru.weldalix.chat.chatsdk.model.event.ChatMessage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithImage
import ru.weldalix.chat.chatsdk.ui.ConnectionStateView.ConnectionState
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationAdapter
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationListItemWrapper
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageHolder
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithImageHolder
import ru.weldalix.chat.chatsdk.ui.inputview.InputView
import ru.weldalix.chat.chatsdk.ui.inputview.InputViewWithVoiceHelper
import ru.weldalix.chat.chatsdk.ui.internal.AttributesView
import ru.weldalix.chat.chatsdk.ui.questionnaire.QuestionnaireAdapter

/** The rules of the UI classes that the jobs rest on. */
class UiRulesTest : ChatTestBase() {



    /**
     * Sends one event of each kind the operator side offers, plus one SYSTEM event with empty text
     * and one with text, then checks the holder class chosen for every ChatEvent row. The expected
     * list ends with a single TextRowHolder, so the empty SYSTEM event must add no row.
     */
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
        // Builds a fresh, unbound holder for each ChatEvent row from its view type. Rows of other
        // wrapper types are dropped, so indices into the result count ChatEvent rows only, not
        // adapter positions.
        fun holders() = adapter.currentList.indices.filter { adapter.currentList[it].type == ConversationListItemWrapper.Type.ChatEvent }
            .map { adapter.onCreateViewHolder(list, adapter.getItemViewType(it)) }
        // The events arrive asynchronously. The wait ends once an attachment row is listed and the
        // closing SYSTEM row is the last one.
        waitUntil("all events listed") {
            holders().map { it.javaClass.simpleName }.run { "MessageWithAttachmentHolder" in this && last() == "TextRowHolder" }
        }
        val rows = holders()
        // The failure message lists the item classes of the whole list, which shows what was
        // received when the holder classes differ.
        assertEquals(adapter.currentList.map { it.item.javaClass.simpleName }.toString(),
            listOf("DateHolder", "MessageHolder", "TextRowHolder", "MessageHolder", "MessageWithButtonsHolder",
                "MessageWithDetailsHolder", "MessageWithTooltipHolder", "MessageWithLocationRequestHolder",
                "MessageWithImageHolder", "MessageWithAttachmentHolder", "TextRowHolder"),
            rows.map { it.javaClass.simpleName })
        // Both rows are MessageHolder but come from different view types: the message row before
        // the first TextRowHolder is inflated without an operator-name view, and the operator's
        // text row with one.
        assertNull((rows[1] as MessageHolder).operatorNameView)
        assertNotNull((rows[3] as MessageHolder).operatorNameView)
    }

    /**
     * Binds one holder first to a plain message and then to an HTML message, as recycling does. It
     * then checks that an image row rebound after its file is cleared drops both its image and its
     * click handler.
     */
    @Test
    fun aRecycledRowAndTheReplyBarShowOnlyTheirOwnMessage() {
        val activity = beginDialog("Вопрос")
        val c = lastConversation().id
        operator.sendText(c, "Обычный текст")
        operator.send(c, JsonObject().apply { addProperty("text", "<a href=\"https://example.com/a\">Ссылка</a>"); addProperty("html", true) })
        operator.sendFile(c, "photo.png", "image/png", ByteArray(8), null)
        val list = activity.findViewById<RecyclerView>(R.id.messages_list)
        val adapter = list.adapter as ConversationAdapter
        // Gives the adapter position of the first matching item, or -1 when none matches.
        // Positions are read again on each call because the list changes as events arrive.
        fun at(match: (Any) -> Boolean) = adapter.currentList.indexOfFirst { match(it.item) }
        waitUntil("messages listed") { at { it is ChatMessageWithImage } >= 0 && at { (it as? ChatMessage)?.isHtml == true } >= 0 }
        // A row that showed a plain message keeps the links of the HTML message it shows next
        val plain = at { (it as? ChatMessage)?.text == "Обычный текст" }
        // createViewHolder and bindViewHolder are RecyclerView.Adapter's public entry points
        // around onCreateViewHolder and onBindViewHolder, so the rebinding below runs through the
        // adapter's own binding code.
        val row = adapter.createViewHolder(list, adapter.getItemViewType(plain)) as MessageHolder
        adapter.bindViewHolder(row, plain)
        adapter.bindViewHolder(row, at { (it as? ChatMessage)?.isHtml == true })
        val html = row.messageText.text as Spanned
        // After the rebind, the text must carry exactly one URLSpan: the HTML message's link.
        assertEquals(listOf("https://example.com/a"), html.getSpans(0, html.length, URLSpan::class.java).map { it.url })

        // The reply bar and an image row take an image message whose file is not set
        val noFile = ChatMessageWithImage(Date(), TO_VISITOR, "", null, false, null)
        // single() fails unless the window holds exactly one InputView. showReplyView gets an
        // image message with no file, and the bar must fall back to the default image caption.
        allViews(activity.window.decorView).filterIsInstance<InputView>().single().showReplyView("Анна", noFile)
        assertTrue(shows(activity, activity.getString(R.string.nchat_reply_image_default_text)))
        val image = at { it is ChatMessageWithImage }
        val imageRow = adapter.createViewHolder(list, adapter.getItemViewType(image)) as MessageWithImageHolder
        adapter.bindViewHolder(imageRow, image)
        (adapter.currentList[image].item as ChatMessageWithImage).file = null
        // The list's item lost its file after the first bind. On this second bind the wrapper must
        // go GONE, and the click listener set by the first bind must not remain.
        adapter.bindViewHolder(imageRow, image)
        assertEquals(View.GONE, imageRow.messageImageWrapper.visibility)
        assertFalse(imageRow.messageAttachmentImage.hasOnClickListeners())
    }

    /**
     * The input is blocked before text is typed, and the send button must stay GONE even with text
     * present.
     */
    @Test
    fun blockedVoiceHelperInputShowsNoSendButton() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.ChatUITheme_VoiceHelper)
        val view = InputViewWithVoiceHelper(context, Picasso.Builder(context).build(), config)
        view.onTextChangeListener = {}
        view.isInputBlocked = true
        view.findViewById<EditText>(R.id.input_text).setText("Текст")
        // Robolectric's paused main looper runs posted and delayed tasks only when idled. Idling
        // for a second lets any delayed reaction to the text change run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(view.isInputBlocked)
        assertEquals(View.GONE, view.findViewById<View>(R.id.send).visibility)
    }

    /**
     * One holder is bound to the first question and typed into, then rebound to the second
     * question, as recycling does.
     */
    @Test
    fun aRecycledQuestionnaireRowWritesOnlyItsOwnAnswer() {
        val adapter = QuestionnaireAdapter(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.ChatUITheme))
        adapter.submitList(listOf(ChatAttribute("a", "Первый вопрос"), ChatAttribute("b", "Второй вопрос")))
        val row = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(0))
        adapter.onBindViewHolder(row, 0)
        row.itemView.findViewById<EditText>(R.id.input).setText("Ответ 1")
        // After the rebind the field must start empty, and text typed into it must be stored under
        // "b" only. Because "a" keeps "Ответ 1", whatever the first bind attached to the field
        // must no longer write to "a".
        adapter.onBindViewHolder(row, 1)
        val input = row.itemView.findViewById<EditText>(R.id.input)
        assertEquals("", input.text.toString())
        input.setText("Ответ 2")
        assertEquals(mapOf("a" to "Ответ 1", "b" to "Ответ 2"), adapter.currentAnswers)
    }

    /**
     * changeChatEventVisibility takes an adapter position. Here the first ChatDate row is hidden,
     * and then setOfflineModeMessage(null) makes the adapter produce a new list.
     */
    @Test
    fun hiddenDateDividerStaysHiddenWhenTheRowsAreShownAgain() {
        val activity = beginDialog("Вопрос")
        val adapter = activity.findViewById<RecyclerView>(R.id.messages_list).adapter as ConversationAdapter
        val date = adapter.currentList.indexOfFirst { it.item is ChatDate }
        val rows = adapter.currentList
        adapter.changeChatEventVisibility(date, false)
        adapter.setOfflineModeMessage(null)
        // The wait compares by reference, so it ends once currentList is a new list object, not
        // when its contents differ. The date is then read at the same position, which assumes the
        // new list keeps the row order.
        waitUntil("rows shown again") { adapter.currentList !== rows }
        assertFalse((adapter.currentList[date].item as ChatDate).isVisibleInHistory)
    }

    @Test
    fun connectionBannerAndElapsedTime() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.ChatUITheme)
        val banner = ConnectionStateView(context)
        // ConnectionState.entries follows declaration order, so the expected pairs follow the
        // order connected, connecting, disconnected. The connected state hides the banner and the
        // other two show it.
        val shown = ConnectionState.entries.map { banner.setState(it); banner.text.toString() to banner.visibility }
        assertEquals(listOf(
            context.getString(R.string.nchat_connection_state_connected) to View.GONE,
            context.getString(R.string.nchat_connection_state_connecting) to View.VISIBLE,
            context.getString(R.string.nchat_connection_state_disconnected) to View.VISIBLE,
        ), shown)
        // Milliseconds become minutes and seconds, with seconds cut rather than rounded: 59999 ms
        // gives 0:59 and 65000 ms gives 1:05. Minutes are not carried into hours, so 3600000 ms
        // gives 60:00.
        assertEquals(listOf("0:00", "0:59", "1:05", "60:00"),
            listOf(0L, 59999L, 65000L, 3600000L).map { UiUtils.getElapsedTime(it) })
    }
}
