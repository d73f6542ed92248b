/*
 * Tests of how a chat session starts: the screen shown while the server is unreachable, the
 * prechat form with its checks and location attachment, reopening an open conversation, and the
 * welcome-only mode without prechat fields. Some tests change the stub's settings through
 * restartStub, which edits the settings JSON and starts a new stub from it. Others stop the stub
 * and start it again on the same ports to simulate an outage. The prechat helpers find a field's
 * input and its shown texts by attribute key inside AttributesView, so tests type into named
 * fields rather than positions.
 */
package ru.weldalix.chat.chatsdk.jobs

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.weldalix.chat.chatsdk.ChatClient
import ru.weldalix.chat.chatsdk.ChatTestBase
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.activity.ChatActivity
import ru.weldalix.chat.chatsdk.ui.internal.AttributesView
import ru.weldalix.stubs.chat.ChatServerStub

/** Restarts the chat server stub with its settings changed by [change]. */
internal fun ChatTestBase.restartStub(change: (JsonObject) -> Unit) {
    // Reads the file named by the chat.settings system property, or the default showcase path
    // relative to the working directory, as a JSON object that change then edits in place.
    val settings = JsonParser.parseString(Files.readString(Path.of(
        System.getProperty("chat.settings", "stubs/chatserver/showcase.json")))).asJsonObject
    change(settings)
    // Each call writes to a fresh temporary directory, so successive restarts never share a file.
    val file = Files.createTempDirectory("showcase").resolve("showcase.json")
    Files.writeString(file, settings.toString())
    // The old stub is stopped before the new one starts. stub is reassigned, so later stub calls
    // reach the new instance.
    stub.stop()
    stub = ChatServerStub.start(0, 0, file)
}

/** The session start, its screens, the prechat form and the first messages. */
class SessionJobsTest : ChatTestBase() {

    private fun prechat(activity: Activity): AttributesView {
        // The ?: 0 turns a missing or hidden form into zero children, so the wait keeps going
        // instead of failing on null. More than zero children means the fields have been built.
        waitUntil("prechat form") { visible<AttributesView>(activity, R.id.attributes_view)?.childCount ?: 0 > 0 }
        return activity.findViewById(R.id.attributes_view)
    }

    /** The input of the prechat field [key] ("#main": the question). */
    private fun AttributesView.input(key: String): EditText =
        getAttributeWrapperViews().first { it.getAttributeKey() == key }.findViewById(R.id.input)
            ?: getAttributeWrapperViews().first { it.getAttributeKey() == key }.getInputView() as EditText

    /**
     * Returns every text inside the field's wrapper, not only the error, so callers check with
     * contains or none.
     */
    private fun AttributesView.shownError(key: String): List<String> =
        texts(getAttributeWrapperViews().first { it.getAttributeKey() == key })

    /**
     * Types a name into the first EditText of the form and the question into the last, then
     * submits. The question must become the conversation's first event and appear on screen. A
     * follow-up message must reach the server, show up and leave the input empty.
     */
    @Test
    fun prechatSubmitStartsConversationWithTheQuestion() {
        val activity = openChat().get()
        waitUntil("prechat form") { visible<AttributesView>(activity, R.id.attributes_view)?.childCount ?: 0 > 0 }
        val fields = activity.findViewById<AttributesView>(R.id.attributes_view)
        val inputs = ArrayList<EditText>()
        // Depth-first walk that collects EditTexts in layout order, so first and last are the top
        // and bottom inputs.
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

    @Test
    fun sessionShowsErrorUntilServerAnswersThenPrechatThenOpenDialog() {
        val cfg = config
        // Ports are saved before stopping, so the restarted stub listens where the first one did.
        val rest = stub.restPort()
        val ws = stub.wsPort()
        stub.stop()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // start only records the intent on the host. That recorded intent is then used to build
        // and set up ChatActivity.
        ChatActivity.start(host, null, cfg, null, null)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val activity = chat.get()
        waitUntil("error view") { visible<View>(activity, R.id.error_view) != null }
        assertNull(visible<View>(activity, R.id.submit_prechat))

        stub = ChatServerStub.start(rest, ws)
        visible<View>(activity, R.id.error_view)!!.findViewById<View>(R.id.reload_prechat).performClick()
        prechat(activity)
        assertNull(visible<View>(activity, R.id.error_view))

        operator.startConversation(operator.visitors().single().id, "Чем могу помочь?")
        chat.pause().stop().destroy()
        ChatClient.get().kill(true)
        val again = openChat().get()
        waitUntil("dialog of the open conversation") {
            visible<EditText>(again, R.id.input_text) != null && shows(again, "Чем могу помочь?")
        }
        assertNull(visible<View>(again, R.id.submit_prechat))
        // Still one visitor, so reopening the chat did not register a new one.
        assertEquals(1, operator.visitors().size)
    }

    /**
     * Each submit trips a different check. A bad e-mail and a short phone block the start first.
     * With both fixed, an empty name is reported. Only a full form starts a conversation, with the
     * phone stored as 11 digits.
     */
    @Test
    fun prechatChecksEmailPhoneAndRequiredFieldBeforeStarting() {
        val activity = openChat().get()
        val form = prechat(activity)
        type(form.input("email"), "anna@mail")
        // append adds to whatever the phone field already holds. The stored 79123456789 has one
        // digit more than the 9123456789 appended over both steps.
        form.input("phone").text.append("912")
        type(form.input("#main"), "Вопрос по счёту")
        val submit = activity.findViewById<View>(R.id.submit_prechat)
        submit.performClick()
        waitUntil("field errors") { form.shownError("email").contains("Неверный адрес e-mail") }
        // After the first submit only "912" has been appended, so the 11-digit rule fails.
        assertTrue(form.shownError("phone").contains("Номер должен содержать 11 цифр"))
        assertTrue(operator.conversations().isEmpty())

        type(form.input("email"), "anna@mail.ru")
        form.input("phone").text.append("3456789")
        submit.performClick()
        waitUntil("required name reported") { form.shownError("name").contains("Заполните поле") }
        // The e-mail error must be gone once the address has a full domain.
        assertTrue(form.shownError("email").none { it.contains("e-mail") })
        assertTrue(operator.conversations().isEmpty())

        type(form.input("name"), "Анна")
        submit.performClick()
        waitUntil("conversation started") { operator.conversations().isNotEmpty() }
        assertEquals(mapOf("name" to "Анна", "email" to "anna@mail.ru", "phone" to "79123456789"),
            operator.visitors().single().attributes.filterKeys { it in setOf("name", "email", "phone") })
        assertEquals("Вопрос по счёту", lastConversation().events.first().textView.text)
    }

    /**
     * The submit is made while the stub refuses requests, and the chat is destroyed before the
     * request fails. The test passes if loading ends and nothing throws in the following 200 ms.
     */
    @Test
    fun prechatFailingAfterTheChatIsClosedLeavesItClosed() {
        val chat = openChat()
        val form = prechat(chat.get())
        type(form.input("name"), "Анна")
        type(form.input("#main"), "Вопрос")
        stub.setUnavailable(true)
        chat.get().findViewById<View>(R.id.submit_prechat).performClick()
        chat.pause().stop().destroy()
        // The !! requires the controller to still exist after the activity has been destroyed.
        waitUntil("submit failed") { !ChatClient.get().getChatController()!!.isLoading() }
        idleFor(200)
    }

    /** Opens the prechat, types the question and picks the location in the question's menu; gives the form. */
    private fun askLocationInThePrechat(): AttributesView {
        // Both location permissions are granted beforehand, so choosing location is not held up by
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = openChat().get()
        val form = prechat(activity)
        val question = form.input("#main")
        type(question, "Где ближайший офис?")
        // The question field's attach button is matched by id and visibility within the form, and
        // tapping it opens the menu.
        allViews(form).first { it.id == R.id.attach_button && it.isShown }.performClick()
        val item = activity.getString(R.string.nchat_label_location)
        // The menu item is found by its label text anywhere under the window's decor view.
        fun menuItem() = allViews(activity.window.decorView).firstOrNull { it is TextView && it.isShown && it.text.toString() == item }
        waitUntil("menu") { menuItem() != null }
        menuItem()!!.performClick()
        return form
    }

    /**
     * With location enabled, the chosen fix is appended to the question after a line break, ending
     * in 55.75,37.61. After the stub restarts without messagePlaceholder, the same steps leave the
     * question unchanged.
     */
    @Test
    fun currentLocationGoesIntoThePrechatQuestion() {
        val locations = enableLocation(RuntimeEnvironment.getApplication(), true)
        val form = askLocationInThePrechat()
        val fix = locationFix()
        // the receiver keeps reporting its fix
        waitUntil("map link in the question") {
            // The fix is sent again on every check, so it is there whenever the app starts
            // listening.
            locations.simulateLocation(fix)
            form.input("#main").text.toString().let { it.startsWith("Где ближайший офис?\n") && it.endsWith("55.75,37.61") }
        }

        // a showcase without a placeholder has no field for the link: the question stays as typed
        ChatClient.get().kill(true)
        // Settings are changed only after kill, so the next chat is set up against the restarted
        // stub.
        restartStub { it.getAsJsonObject("showcase").remove("messagePlaceholder") }
        val plain = askLocationInThePrechat()
        // Five fixes 100 ms apart give the app time to react before the question is compared.
        repeat(5) { locations.simulateLocation(locationFix()); idleFor(100) }
        assertEquals("Где ближайший офис?", plain.input("#main").text.toString())
    }

    /**
     * With prechatFields set to an empty array, the chat opens straight on the dialog with the
     * welcome text. A blank input sends nothing and starts nothing. The first real message starts
     * the conversation, and a second send while that is under way keeps its text.
     */
    @Test
    fun inlineWelcomeOpensTheDialogAndFirstMessageStartsIt() {
        restartStub { it.add("prechatFields", JsonArray()) }

        val activity = openChat().get()
        waitUntil("dialog with the welcome") {
            visible<EditText>(activity, R.id.input_text)?.isEnabled == true &&
                shows(activity, "Здравствуйте! Напишите, чем мы можем помочь.")
        }
        assertNull(visible<View>(activity, R.id.submit_prechat))

        val input = activity.findViewById<EditText>(R.id.input_text)
        // Three spaces: whitespace alone must be cleared from the input without reaching the
        // server.
        type(input, "   ")
        activity.findViewById<View>(R.id.send).performClick()
        idleFor(300)
        assertTrue(input.text.isEmpty())
        assertTrue(operator.conversations().isEmpty())

        type(input, "Нужна помощь")
        activity.findViewById<View>(R.id.send).performClick()
        // a second message sent before the conversation is started stays in the input
        input.setText("Ещё вопрос")
        activity.findViewById<View>(R.id.send).performClick()
        waitUntil("conversation started by the message") { operator.conversations().isNotEmpty() }
        assertEquals("Нужна помощь", lastConversation().events.first().textView.text)
        waitUntil("message shown") { shows(activity, "Нужна помощь") }
        assertEquals(listOf("Нужна помощь"), visitorTexts())
        // The controller's input state still holds the text that was not sent.
        assertEquals("Ещё вопрос", ChatClient.get().getChatController()!!.inputController.currentText)
    }
}
