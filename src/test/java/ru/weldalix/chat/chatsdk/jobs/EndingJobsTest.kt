/*
 * Drives the end of a chat through ChatActivity against the stub server: star rating from the
 * toolbar button, a rating response with no number, the rating dialog after the app stops and
 * comes back, resolving a conversation and starting a new one from either side, the questionnaire
 * after a rated chat, saving history by e-mail, and video call signalling through the page's
 * JavaScript bridge. Most tests start from assigned, which opens a dialog and assigns an operator,
 * or resolved, which also closes it. Dialogs are found through dialogWith, which picks the most
 * recent shown dialog holding a given visible view.
 */
package ru.weldalix.chat.chatsdk.jobs

import android.Manifest
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.weldalix.chat.chatsdk.ChatTestBase
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.activity.ChatActivity
import ru.weldalix.chat.chatsdk.fragment.dialog.StarRateDialog
import ru.weldalix.chat.chatsdk.ui.videocall.js.JSBridge

class EndingJobsTest : ChatTestBase() {

    private fun assigned(): ChatActivity {
        val activity = beginDialog()
        // Assigning operator 2 puts that operator's name in the toolbar, which is the signal
        // waited for below.
        operator.assign(lastConversation().id, 2)
        waitUntil("operator in the toolbar") { shows(activity, "Анна") }
        return activity
    }

    /**
     * ShadowDialog keeps every dialog that was ever shown, so the filter keeps only those still
     * showing with the view visible; lastOrNull takes the most recent one.
     */
    private fun dialogWith(id: Int): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id)?.isShown == true }

    /**
     * Index i holds the star worth i + 1 points.
     */
    private val starIds = listOf(R.id.nchat_star1, R.id.nchat_star2, R.id.nchat_star3, R.id.nchat_star4, R.id.nchat_star5)

    /**
     * With stars null, OK is pressed without any star being chosen.
     */
    private fun rate(activity: ChatActivity, stars: Int?) {
        waitUntil("rating button") { visible<View>(activity, R.id.rating_button) != null }
        activity.findViewById<View>(R.id.rating_button).performClick()
        waitUntil("rating dialog") { dialogWith(R.id.ok_button) != null }
        val dialog = dialogWith(R.id.ok_button)!!
        // stars - 1 maps the rating to a list index; for example, 5 gives index 4, which is
        // nchat_star5.
        if (stars != null) dialog.findViewById<View>(starIds[stars - 1]).performClick()
        // The pause lets the star click take effect before OK is pressed.
        idleFor(100)
        dialog.findViewById<View>(R.id.ok_button).performClick()
    }

    @Test
    fun rateTheChatWithStars() {
        val activity = assigned()
        rate(activity, null)
        // Confirming with no star picked closes the rating dialog and stores no rating at the
        // server.
        waitUntil("pick a rating notice") { dialogWith(R.id.ok_button) == null }
        assertNull(lastConversation().rating)

        val dialog = ShadowDialog.getLatestDialog()
        // Four stars this time: the server must store 4, the dialog must close and the toolbar
        // button must switch to the activated drawable.
        dialog.findViewById<View>(R.id.nchat_star4).performClick()
        idleFor(100)
        dialog.findViewById<View>(R.id.ok_button).performClick()
        waitUntil("rating at the server") { lastConversation().rating == 4 }
        waitUntil("dialog closed") { !dialog.isShowing }
        val button = activity.findViewById<android.widget.ImageView>(R.id.rating_button)
        // createdFromResId shows which resource the button's drawable was loaded from.
        waitUntil("rated icon") { shadowOf(button.drawable).createdFromResId == R.drawable.nchat_rating_activated }
    }

    @Test
    fun ratingResponseWithoutANumberLeavesTheChatRunning() {
        val activity = assigned()
        // A RATE_RESPONSE whose text is empty carries no rating number.
        val rating = JsonObject().apply { addProperty("type", "RATE_RESPONSE"); addProperty("text", "") }
        // The event's direction is set to FROM_VISITOR while the operator's lock is held, so it
        // reads as the visitor's own response.
        synchronized(operator) { operator.send(lastConversation().id, rating).direction = "FROM_VISITOR" }
        operator.sendText(lastConversation().id, "После оценки")
        // A later operator message still reaching the screen shows the chat kept running after the
        // empty rating.
        waitUntil("message after the rating") { rowWith(activity, "После оценки") != null }
    }

    @Test
    fun ratingDialogTellsItsOwnerOnceAfterTheAppComesBack() {
        // A plain FragmentActivity hosts the dialog, outside ChatActivity.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val told = ArrayList<String>()
        val rating = StarRateDialog.get(5, 0, "Оцените чат")
        rating.setStarDialogListener(object : StarRateDialog.StarDialogListener {
            override fun onSelect(rate: Int) { told.add("select $rate") }
            override fun onCancel() { told.add("cancel") }
            override fun onConfirm(rate: Int) { told.add("confirm $rate") }
        })
        rating.show(host.get().supportFragmentManager, "rating")
        pump()
        // A full pause, stop, save, start and resume cycle; the events recorded before it are
        // cleared so that only later calls count.
        host.pause().stop().saveInstanceState(Bundle()).start().resume()
        told.clear()
        val dialog = rating.requireDialog()
        dialog.findViewById<View>(R.id.nchat_star3).performClick()
        idleFor(100)
        dialog.findViewById<View>(R.id.ok_button).performClick()
        dialog.findViewById<View>(R.id.cancel_button).performClick()
        idleFor(100)
        // Each listener call arrives exactly once and in click order, so the listener is still
        // attached after the cycle and is not called twice.
        assertEquals(listOf("select 3", "confirm 3", "cancel"), told)
    }

    /** The operator sends [answers] messages and resolves the assigned chat: the input goes and New dialog shows. */
    private fun resolved(answers: Int = 0): ChatActivity {
        val activity = assigned()
        repeat(answers) { operator.sendText(lastConversation().id, "Ответ ${it + 1}") }
        // Only the last answer is waited for, since the answers are sent in order.
        if (answers > 0) waitUntil("answers shown") { rowWith(activity, "Ответ $answers") != null }
        operator.resolve(lastConversation().id)
        // The chat counts as closed only when the New dialog button is visible and the input field
        // is gone.
        waitUntil("chat closed") { visible<View>(activity, R.id.new_dialog) != null && visible<EditText>(activity, R.id.input_text) == null }
        return activity
    }

    @Test
    fun finishedChatStartsANewDialog() {
        val activity = resolved(answers = 9)
        val old = lastConversation()
        val newDialog = activity.findViewById<View>(R.id.new_dialog)
        // The resolved conversation shows its closing notice.
        assertTrue(shows(activity, "Диалог завершён"))
        newDialog.performClick()
        // The finished conversation fills more than the screen; beginDialog waits for the question's row in view.
        beginDialog("Новый вопрос") { activity }
        assertFalse(newDialog.isShown)
        // The server now has two conversations, and the first one listed holds no copy of the new
        // question.
        assertEquals(2, operator.conversations().size)
        assertTrue(operator.conversations().first().events.none { it.textView?.text == "Новый вопрос" })
        // The visitor still has a single socket, so the new dialog reused the existing connection.
        assertEquals(1, operator.sockets(old.visitorId))
    }

    @Test
    fun operatorOpensANewConversationAfterAResolve() {
        val activity = resolved()
        val old = lastConversation()
        val newDialog = activity.findViewById<View>(R.id.new_dialog)
        // Here the operator, not the visitor, opens the follow-up conversation.
        operator.startConversation(old.visitorId, "Остались вопросы?")
        waitUntil("new conversation open") {
            // All three must hold at once: the new message is shown, the New dialog button is
            // hidden and the input is back.
            rowWith(activity, "Остались вопросы?") != null && !newDialog.isShown &&
                visible<EditText>(activity, R.id.input_text) != null
        }
        assertEquals(1, operator.sockets(old.visitorId))
    }

    @Test
    fun questionnaireAfterARatedChatIsFilledIn() {
        val activity = assigned()
        val c = lastConversation().id
        // The chat is rated with five stars before the questionnaire is asked and the chat
        // resolved; the form then shows up as a dialog.
        rate(activity, 5)
        val button = activity.findViewById<android.widget.ImageView>(R.id.rating_button)
        waitUntil("rated") { shadowOf(button.drawable).createdFromResId == R.drawable.nchat_rating_activated }
        operator.askQuestionnaire(c)
        operator.resolve(c)
        waitUntil("questionnaire") { dialogWith(R.id.questionnaire_submit) != null }
        val form = dialogWith(R.id.questionnaire_submit)!!
        assertTrue(texts(form.window!!.decorView).containsAll(listOf("Помогите нам стать лучше", "Вопрос решён? *", "Комментарий")))
        val rows = form.findViewById<RecyclerView>(R.id.attributes_recycler)
        // The comment row is found by its label among the recycler's current child views.
        val comment = (0 until rows.childCount).map { rows.getChildAt(it) }.first { "Комментарий" in texts(it) }
        type(comment.findViewById(R.id.input), "Всё понятно")
        form.findViewById<View>(R.id.questionnaire_submit).performClick()
        waitUntil("thanks") { form.findViewById<View>(R.id.questionnaire_thanks_view).isShown }
        // The answers are copied under the operator's lock; solved comes back as yes although the
        // test never touches that question.
        val answers = synchronized(operator) { lastConversation().questionnaireAnswers.toMap() }
        assertEquals("Всё понятно", answers["comment"])
        assertEquals("yes", answers["solved"])
    }

    @Test
    fun saveHistoryToEmail() {
        // Start time for filtering the mail files; one second of slack below allows for coarse
        // file timestamps.
        val started = System.currentTimeMillis()
        val chat = openChat()
        val activity = beginDialog("Вопрос для истории") { chat.get() }
        waitUntil("save button") { visible<View>(activity, R.id.send_chat_history) != null }
        activity.findViewById<View>(R.id.send_chat_history).performClick()
        waitUntil("save sheet") { dialogWith(R.id.send_button) != null }
        val sheet = dialogWith(R.id.send_button)!!
        val email = sheet.findViewById<EditText>(R.id.email)
        val send = sheet.findViewById<View>(R.id.send_button)
        type(email, "anna@")
        // With an incomplete address the Send button is not activated, and clicking it anyway
        // keeps the sheet open with the e-mail field.
        assertFalse(send.isActivated)
        send.performClick()
        idleFor(300)
        assertTrue(email.isShown)

        type(email, "anna@example.com")
        assertTrue(send.isActivated)
        send.performClick()
        val success = activity.getString(R.string.nchat_save_chat_history_success_text)
        waitUntil("sent") { sheet.findViewById<TextView>(R.id.result_message).let { it.isShown && it.text == success } }
        // Mails are looked for in the chat.history.dir system property, or in chat-history under
        // the temporary directory.
        val dir = File(System.getProperty("chat.history.dir", System.getProperty("java.io.tmpdir") + "/chat-history"))
        val mails = dir.listFiles().orEmpty().filter { it.lastModified() >= started - 1000 && it.readText().contains("Вопрос для истории") }
        // Exactly one mail written since the test started contains the question, and it is
        // addressed to the typed e-mail.
        assertEquals(1, mails.size)
        assertTrue(mails[0].readText().startsWith("To: anna@example.com"))
        // turned before the sheet closes itself
        chat.recreate()
        advance(3000)
    }

    @Test
    fun videoCallSignalsGoBothWays() {
        // Camera and microphone are granted ahead so the call starts without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val activity = assigned()
        val c = lastConversation()
        waitUntil("video button") { visible<View>(activity, R.id.video_call_button) != null }
        activity.findViewById<View>(R.id.video_call_button).performClick()
        waitUntil("video panel") { visible<View>(activity, R.id.video_call_view) != null }
        val web = shadowOf(activity.findViewById<WebView>(R.id.nchat_video_call_webview))
        // The video panel loads webview.html from the API host.
        assertEquals(stub.apiHost() + "/webview.html", web.lastLoadedUrl)

        // The object registered as deviceHandler is the bridge the page talks through; calling
        // postMessage on it plays the page's part.
        val page = web.getJavascriptInterface("deviceHandler") as JSBridge
        // The sdp field is itself a JSON string, escaped inside the outer JSON message.
        page.postMessage("""{"type":"OFFER","sdp":"{\"type\":\"offer\",\"sdp\":\"v=0 offer\"}"}""")
        // The server records each signal as a string starting with its type.
        waitUntil("offer at the server") { c.videoSignals.any { it.startsWith("offer") && it.contains("v=0 offer") } }
        operator.video(c.id, "answer", """{"type":"answer","sdp":"v=0 answer"}""")
        // The operator's answer reaches the page as evaluated JavaScript.
        waitUntil("answer handed to the page") { web.lastEvaluatedJavascript?.contains("v=0 answer") == true }

        // A REJECT from the page must close the panel and be passed on to the server.
        page.postMessage("""{"type":"REJECT"}""")
        waitUntil("panel closed") { visible<View>(activity, R.id.video_call_view) == null }
        waitUntil("reject at the server") { c.videoSignals.any { it.startsWith("reject") } }
    }
}
