/*
 * Robolectric tests that drive the chat screen as a visitor while the `operator` stub sends texts,
 * buttons, files, details, tooltips and assignments. Each test opens the dialog and pushes an
 * event from the operator side. It then waits for the matching view inside the messages list and
 * taps it. Finally it checks either what reached the server (visitor texts, button clicks, events)
 * or which intent was started. The private helpers search only inside the messages RecyclerView,
 * so views elsewhere on the screen are looked up by id on the activity. Waits that depend on
 * delayed main-thread work use waitTicking, which moves the looper clock on every check.
 */
package ru.weldalix.chat.chatsdk.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.weldalix.chat.chatsdk.ChatTestBase
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData
import ru.weldalix.chat.chatsdk.fragment.ChatFragment
import ru.weldalix.chat.chatsdk.activity.ImageViewerActivity

/** What the visitor does with the operator's messages and the list around them. */
class OperatorMessageJobsTest : ChatTestBase() {

    /** As waitUntil, with the main looper's clock moving, for work that waits on a delay. */
    private fun waitTicking(what: String, condition: () -> Boolean) = waitUntil(what) {
        // Each evaluation advances the paused main looper by 100 ms before checking. Without this,
        // work scheduled for later on the main looper, such as a typing delay or an image load,
        // might not fall due during the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    /**
     * All the view searches below are scoped to this list, so the input bar, toolbar and
     * suggestion strip are never matched by them.
     */
    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.messages_list)

    /**
     * Returns the first descendant of the list that has this id and is currently shown. Detached
     * or hidden rows that reuse the id are skipped because isShown is false for them. Null means
     * no visible row has the view yet, which is what the waits poll for.
     */
    private fun <T : View> shown(activity: Activity, id: Int): T? =
        allViews(list(activity)).firstOrNull { it.id == id && it.isShown }?.let {
            // The cast is unchecked because of erasure. Asking for the wrong type still compiles
            // and fails only with a ClassCastException where the result is used.
            @Suppress("UNCHECKED_CAST")
            it as T
        }

    /**
     * Matches on the exact visible label, so rows of different buttons are told apart. Null means
     * no shown button carries that label, which the tests also use to prove old buttons have gone.
     */
    private fun button(activity: Activity, label: String): Button? =
        views<Button>(list(activity)).firstOrNull { it.isShown && it.text.toString() == label }


    /**
     * Climbs the parents of a view until reaching a direct child of a RecyclerView, which is the
     * row item. The view must sit inside a RecyclerView, or the climb fails with an exception.
     */
    private fun itemOf(view: View): View = if (view.parent is RecyclerView) view else itemOf(view.parent as View)

    /**
     * Takes the next recorded intent off the application's queue of started activities. Each call
     * removes one, so calls must follow the order in which the taps started them.
     */
    private fun lastStarted(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * Typing five letters makes the strip offer the two stub questions containing them. Tapping
     * one must send it as the visitor's own message.
     */
    @Test
    fun suggestionWhileTypingIsSentOnTap() {
        val activity = startDialog()
        val strip = activity.findViewById<RecyclerView>(R.id.suggestions)
        type(activity.findViewById(R.id.input_text), "оплат")
        waitTicking("suggestions") {
            // Empty TextViews are filtered out so only labels are compared. Comparing lists also
            // fixes the order in which the two matches appear.
            strip.isShown && views<TextView>(strip).map { it.text.toString() }.filter { it.isNotEmpty() } ==
                listOf("Как оплатить заказ?", "Как вернуть оплату?")
        }
        // The tap is made on the enclosing row found through itemOf, not on the label view.
        views<TextView>(strip).first { it.text.toString() == "Как вернуть оплату?" }.let(::itemOf).performClick()
        waitUntil("suggestion sent") { "Как вернуть оплату?" in visitorTexts() }
    }

    /**
     * "где мой" has seven characters and brings the strip up. Cutting it to "где", three letters,
     * must clear the strip, so a suggestion needs more than three.
     */
    @Test
    fun suggestionsNeedMoreThanThreeLetters() {
        val activity = startDialog()
        val strip = activity.findViewById<RecyclerView>(R.id.suggestions)
        val input = activity.findViewById<EditText>(R.id.input_text)
        type(input, "где мой")
        waitTicking("suggestions") { strip.isShown }
        type(input, "где")
        waitTicking("strip cleared") { !strip.isShown }
    }

    /**
     * A button with a url reports the click to the server as "<message id>:<key>" and opens the
     * link with ACTION_VIEW. A button without a url sends its value as a visitor message, recorded
     * as a SELECTION_ANSWER event.
     */
    @Test
    fun messageButtonsAnswerOrOpenTheLink() {
        val activity = startDialog()
        val c = lastConversation().id
        val question = operator.sendButtons(c, "Что случилось?", false, listOf(
            mapOf("key" to "pay", "value" to "Оплата"),
            mapOf("key" to "help", "value" to "Справка", "url" to "https://example.org/help")))
        waitUntil("buttons") { button(activity, "Справка") != null }
        button(activity, "Справка")!!.performClick()
        // The click list is copied while holding the operator's lock, the same monitor the test
        // takes around other reads of the stub's data.
        waitUntil("link click at the server") { synchronized(operator) { lastConversation().buttonClicks.toList() } == listOf("${question.id}:help") }
        val view = lastStarted()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://example.org/help"), view.data)

        button(activity, "Оплата")!!.performClick()
        waitUntil("answer at the server") { "Оплата" in visitorTexts() }
        assertEquals("SELECTION_ANSWER", lastConversation().events.last().type)
    }

    /**
     * Both buttons are tapped, then the chat fragment is replaced on the back stack and popped,
     * which rebuilds its view. The rebuilt list must not replay the answer or the link, yet the
     * url button must still open its link once more.
     */
    @Test
    fun tappedButtonsAreNotRepeatedWhenTheChatComesBackFromTheBackStack() {
        // The chat is embedded as a fragment in a host activity, so a fragment transaction can
        // take it off screen and bring it back.
        val container = embed(ChatFragment.newInstance(AuthData("petr"), config, null, null))
        val host = container.context as FragmentActivity
        fun dialogShown() = visible<EditText>(host, R.id.input_text) != null
        waitUntil("prechat") { visible<View>(host, R.id.submit_prechat) != null }
        // single() requires exactly one visitor at the stub. Starting a conversation with that
        // visitor moves the screen from the prechat form to the dialog.
        operator.startConversation(operator.visitors().single().id, "Здравствуйте!")
        waitUntil("dialog") { dialogShown() }
        operator.sendButtons(lastConversation().id, "Что случилось?", false, listOf(
            mapOf("key" to "pay", "value" to "Оплата"),
            mapOf("key" to "help", "value" to "Справка", "url" to "https://example.org/help")))
        waitUntil("buttons") { button(host, "Справка") != null }
        button(host, "Справка")!!.performClick()
        button(host, "Оплата")!!.performClick()
        waitUntil("answer at the server") { "Оплата" in visitorTexts() }
        assertEquals(Intent.ACTION_VIEW, lastStarted().action)

        // Replacing with a bare Fragment and adding to the back stack destroys the chat's view but
        // keeps the fragment. Popping then recreates the view from the kept fragment.
        host.supportFragmentManager.beginTransaction().replace(container.id, Fragment()).addToBackStack(null).commit()
        pump()
        host.supportFragmentManager.popBackStack()
        waitUntil("dialog back") { dialogShown() }
        // Gives any replayed tap time to reach the server before the texts are compared.
        idleFor(500)
        assertEquals(listOf("Оплата"), visitorTexts())
        val started = shadowOf(RuntimeEnvironment.getApplication())
        // Drains the whole queue of started activities. None of them may be a link view, so the
        // rebuilt row did not fire the earlier tap again.
        assertTrue(generateSequence { started.nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
        button(host, "Справка")!!.performClick()
        idleFor(300)
        // Exactly one ACTION_VIEW follows the new tap, so the url button still works after coming
        // back.
        assertEquals(1, generateSequence { started.nextStartedActivity }.count { it.action == Intent.ACTION_VIEW })
    }

    /**
     * A button answers only once, so a second tap must not send a second "Карта". A newer button
     * message removes the buttons of the older one.
     */
    @Test
    fun buttonsAnswerOnceAndOnlyTheNewestStay() {
        val activity = startDialog()
        val c = lastConversation().id
        operator.sendButtons(c, "Способ оплаты?", false, listOf(mapOf("key" to "card", "value" to "Карта")))
        waitUntil("buttons") { button(activity, "Карта") != null }
        button(activity, "Карта")!!.performClick()
        // The question-mark call taps again only if the button is still shown after the first tap.
        // Either way, the count below must stay at one.
        button(activity, "Карта")?.performClick()
        waitUntil("answer at the server") { "Карта" in visitorTexts() }
        // Grace period so that a duplicate, if one were sent, would arrive before the count.
        idleFor(300)
        assertEquals(1, visitorTexts().count { it == "Карта" })

        operator.sendButtons(c, "Какой картой?", false, listOf(mapOf("key" to "visa", "value" to "Visa")))
        waitUntil("new buttons, old ones gone") { button(activity, "Visa") != null && button(activity, "Карта") == null }
    }

    /**
     * A 4×4 PNG from the operator appears as an image row, and tapping it opens
     * ImageViewerActivity. The viewer's share button starts an intent that carries an ACTION_SEND
     * with a content stream in EXTRA_INTENT.
     */
    @Test
    fun imageOpensInTheViewerAndShares() {
        val activity = startDialog()
        // ImageIO encodes a real tiny PNG, so the app receives image bytes it can decode.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        operator.sendFile(lastConversation().id, "photo.png", "image/png", png.toByteArray(), null)
        waitUntil("image in the list") { shown<ImageView>(activity, R.id.message_attachment_image) != null }
        shown<ImageView>(activity, R.id.message_attachment_image)!!.performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(ImageViewerActivity::class.java.name, open.component!!.className)

        // Robolectric records started activities without launching them, so the viewer is built by
        // hand from the recorded intent.
        val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java, open).setup().get()
        val share = viewer.findViewById<View>(R.id.share_button)
        // Both the share button and the image must be shown, while the clock moves so the load can
        // finish.
        waitTicking("image loaded") { share.isShown && viewer.findViewById<View>(R.id.image).isShown }
        share.performClick()
        waitUntil("share sheet") { shadowOf(viewer).peekNextStartedActivity() != null }
        val send = shadowOf(viewer).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The content scheme means the file is shared through a content provider URI rather than a
        // file path.
        assertEquals("content", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)
    }

    /**
     * A 200 000-byte PDF is fetched through the row's download control, after which the row shows
     * an open control. Opening starts an intent whose inner ACTION_VIEW points at the local copy.
     * That copy's name ends in "_act.pdf" and its bytes equal those the operator sent.
     */
    @Test
    fun fileDownloadsAndOpens() {
        val activity = startDialog()
        // Bytes cycle through 0..250 (index % 251), so any shift or truncation changes the content
        // check. For example, byte 251 is 0 again.
        val data = ByteArray(200_000) { (it % 251).toByte() }
        operator.sendFile(lastConversation().id, "act.pdf", "application/pdf", data, null)
        waitUntil("file in the list") { shows(activity, "act.pdf") && shown<View>(activity, R.id.message_file_download) != null }
        shown<View>(activity, R.id.message_file_download)!!.performClick()
        waitUntil("downloaded") { shown<View>(activity, R.id.message_file_open) != null }
        shown<View>(activity, R.id.message_file_open)!!.performClick()
        val view = lastStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // walk() searches all of filesDir, including subfolders, for the downloaded copy.
        val local = activity.filesDir.walk().first { it.name.endsWith("_act.pdf") }
        assertEquals(local.name, view.data!!.lastPathSegment)
        assertArrayEquals(data, local.readBytes())
    }

    /**
     * The details body stays hidden until the expand control is tapped. Tapping a tooltip
     * message's title opens a popup holding its text.
     */
    @Test
    fun detailsExpandAndTooltipShows() {
        val activity = startDialog()
        val c = lastConversation().id
        operator.sendDetails(c, "Тариф «Базовый»", "500 ₽ в месяц, 10 ГБ")
        waitUntil("details message") { shown<View>(activity, R.id.message_details_expand) != null }
        assertTrue(!shows(activity, "500 ₽ в месяц, 10 ГБ"))
        shown<View>(activity, R.id.message_details_expand)!!.performClick()
        waitUntil("details shown") { shows(activity, "500 ₽ в месяц, 10 ГБ") }

        operator.sendTooltip(c, "Что такое лимит?", "Объём трафика на месяц")
        waitUntil("tooltip message") { rowWith(activity, "Что такое лимит?") != null }
        views<TextView>(rowWith(activity, "Что такое лимит?")!!).first { it.text.toString() == "Что такое лимит?" }.performClick()
        waitTicking("tooltip") {
            // latestPopupWindow is the most recent popup in the application. It must be showing
            // and contain exactly the tooltip text.
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.let { it.isShowing && texts(it.contentView) == listOf("Объём трафика на месяц") } == true
        }
    }

    /**
     * Twelve operator messages must leave the list at its last item with no scroll-down button.
     * After a jump to the top the button appears, and tapping it returns to the bottom and hides
     * it again.
     */
    @Test
    fun scrollToBottomButtonAndAutoScroll() {
        val activity = startDialog()
        val c = lastConversation().id
        val messages = list(activity)
        val scrollDown = activity.findViewById<View>(R.id.scroll_to_bottom)
        // "At the bottom" means the last adapter position is fully visible. For example, with 15
        // items that is position 14.
        fun atBottom() = (messages.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition() ==
            messages.adapter!!.itemCount - 1
        repeat(12) { operator.sendText(c, "Пункт ${it + 1}") }
        // Also waits for the scroll to go idle, so a scroll still in progress is not taken for the
        // end state.
        waitTicking("list follows new messages") { rowWith(activity, "Пункт 12") != null && atBottom() && messages.scrollState == RecyclerView.SCROLL_STATE_IDLE }
        assertTrue(!scrollDown.isShown)

        // Jumps to the first row without animation, moving the list away from the bottom.
        messages.scrollToPosition(0)
        waitTicking("button when not at the bottom") { scrollDown.isShown }
        scrollDown.performClick()
        waitTicking("back at the bottom") { atBottom() && !scrollDown.isShown }
    }

    /**
     * After assign(c, 1) the header must show "Бот" with the route button. Tapping the button must
     * add a ROUTING event, switch the name to "Анна", hide the button and show a notice in the
     * list.
     */
    @Test
    fun routeToOperatorHandsTheBotDialogOver() {
        val activity = startDialog()
        val c = lastConversation().id
        val route = activity.findViewById<View>(R.id.route_to_operator)
        val name = activity.findViewById<TextView>(R.id.operator_name)
        operator.assign(c, 1)
        waitUntil("route button with the bot") { route.isShown && name.text.toString() == "Бот" }
        route.performClick()
        waitUntil("routed to an operator") {
            lastConversation().events.any { it.type == "ROUTING" } && name.text.toString() == "Анна" && !route.isShown
        }
        assertTrue(shows(activity, "Диалог передан оператору"))
    }
}
