/*
 * Tests ChatApi and the JSON adapters against fixed JSON and the running chat server stub. The
 * first three tests parse hand-written JSON with the SDK's Gson and check what ChatFile,
 * ChatApi.ErrorResponse, ChatInitFieldAdapter and ChatDialogEventAdapter make of it. The last
 * walks a visitor through CSRF, authorize, welcome, prechat, messages and history. It then checks
 * a second ChatApi, request cancelling and an unavailable server. The helpers turn each
 * callback-based call into a value by pumping the main looper until a callback has run.
 */
package ru.weldalix.chat.chatsdk.chatapi

import com.google.gson.reflect.TypeToken
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import retrofit2.Response
import ru.weldalix.chat.chatsdk.ChatTestBase
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.config.gson.GsonConfig
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatConversationStartRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatNewMessageRequest
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatAuthorizeResponse
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationAndAccountData
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationStartResult
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatCsrfResponse
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatDialogEventsResponse
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatHistoryResponse
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatWelcomeResponse
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData
import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField
import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile
import ru.weldalix.chat.chatsdk.model.adapter.ChatDialogEventAdapter
import ru.weldalix.chat.chatsdk.model.adapter.ChatInitFieldAdapter
import ru.weldalix.chat.chatsdk.model.event.ChatEventRating
import ru.weldalix.chat.chatsdk.model.event.ChatMessage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithButtons
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithImage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithLocationRequest
import ru.weldalix.chat.chatsdk.model.event.ChatRecord

/**
 * Starts one ChatApi call, given its success and failure callbacks.
 */
private typealias Start<T> = (ChatApi.SuccessCallback<T>, ChatApi.FailureCallback) -> Unit

/** ChatApi and the rules of package chatapi that the jobs rest on, against the chat server stub. */
class ChatApiTest : ChatTestBase() {

    /** Runs one ChatApi call to its callback: the result, or the ErrorResponse of the failure. */
    private fun <T> call(what: String, start: Start<T>): Any? {
        var out: Any? = null
        var done = false
        // Both callbacks set the flags; the failure's second argument is ignored, so a failure
        // yields its ErrorResponse.
        start({ out = it; done = true }, { e, _ -> out = e; done = true })
        // waitUntil pumps the main looper between checks, so callbacks posted there run; it fails
        // the test after its timeout.
        waitUntil(what) { done }
        return out
    }

    /**
     * Fails with the error in the message before the cast to T.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> ok(what: String, start: Start<T>): T =
        call(what, start).also { assertTrue("$what failed: $it", it !is ChatApi.ErrorResponse) } as T

    /**
     * A call that succeeds ends in a ClassCastException here rather than an assertion.
     */
    private fun <T> error(what: String, start: Start<T>) =
        call(what, start) as ChatApi.ErrorResponse

    @Test
    fun fileUrlErrorResponseAndNumbersAsTheAdaptersRead() {
        val file = GsonConfig.getGson().fromJson("""{"id": 9, "filename": "a.png", "mimeType": "image/png"}""",
            ChatFile::class.java)
        // The URL is apiHost, then /api/visitor/ with the Config's third argument 1, then the
        // conversation id 7 passed in and the file id 9.
        assertEquals("http://localhost:8080/api/visitor/1/conversations/7/files/9",
            file.getURL(Config("http://localhost:8080", "ws://localhost:8081/", 1), 7))

        val json = MediaType.parse("application/json")
        // The code comes from the HTTP status and error comes from the body's error field.
        val fromServer = ChatApi.ErrorResponse.from(Response.error<Any>(403,
            ResponseBody.create(json, """{"error": "Посетитель заблокирован"}""")))
        assertEquals(403, fromServer.code)
        assertEquals("Посетитель заблокирован", fromServer.error)
        // A body that is not JSON still gives the status code.
        val bare = ChatApi.ErrorResponse.from(Response.error<Any>(502, ResponseBody.create(json, "<html>")))
        assertEquals(502, bare.code)

        // The numeric key 3 of a SELECT must come out as the string "3"; the COLLECTION mixes
        // objects with a bare string.
        val fields: List<ChatInitField> = GsonConfig.getGson().fromJson("""[
            {"field": {"title": "Тема", "required": true}, "attribute": {"attribute": {"key": "topic", "title": "T",
              "type": "SELECT"}, "valueObject": {"key": 3}, "attributeAvailableValues": [{"key": "3", "title": "Другое"}]}},
            {"field": null, "attribute": {"attribute": {"key": "contact", "title": "Способ связи", "type": "COLLECTION"},
              "valueObject": [{"key": 1}, "x", {"key": "mail"}]}}]""",
            object : TypeToken<List<ChatInitField>>() {}.type)
        val (topic, contact) = ChatInitFieldAdapter().adapt(fields)
        assertEquals("3", topic.valueObject)
        // The field's title Тема wins over the attribute's T; with field null, the attribute's
        // title is used and the field is not required.
        assertEquals("Тема", topic.title)
        assertTrue(topic.isRequired)
        // Only the objects' keys are kept, so "x" is dropped and 1 becomes "1".
        assertEquals(listOf("1", "mail"), contact.valueObject)
        assertEquals("Способ связи", contact.title)
        assertTrue(!contact.isRequired)
    }

    @Test
    fun eventJsonBecomesTheEventsTheChatShows() {
        val response = GsonConfig.getGson().fromJson("""{"events": [
            {"id": 1, "type": "TEXT", "direction": "FROM_VISITOR", "creationTimestamp": 1700000000000,
             "textView": {"text": "Привет", "userGeneratedUid": "g1"}},
            {"id": 2, "type": "ATTACH", "direction": "TO_VISITOR", "creationTimestamp": 1700000001000, "accountId": 2,
             "textView": {"text": "", "attachId": 9}},
            {"id": 3, "type": "SELECTION", "direction": "TO_VISITOR", "creationTimestamp": 1700000002000,
             "textView": {"text": "Выберите", "buttons": [{"key": "k1", "value": "Да"}]}},
            {"id": 4, "type": "INPUT_REQUEST", "direction": "TO_VISITOR", "creationTimestamp": 1700000003000,
             "attribute": {"key": "LOCATION"}, "textView": {"text": "Где вы?"}},
            {"id": 5, "type": "RATE_REQUEST", "direction": "NONE", "creationTimestamp": 1700000004000},
            {"id": 6, "type": "RATE_RESPONSE", "direction": "FROM_VISITOR", "creationTimestamp": 1700000005000,
             "textView": {"text": "4"}}],
            "accountMap": {"2": {"accountId": 2, "showName": "Анна"}},
            "attachmentsMap": {"9": {"id": 9, "filename": "a.png", "mimeType": "image/png"}}}""",
            ChatDialogEventsResponse::class.java)
        // With true here every event comes out marked as history, as checked below.
        val events = ChatDialogEventAdapter.adapt(response, true, false)
        // Six events give five: the rate request and the rate response yield one ChatEventRating,
        // whose 4 is the response text.
        assertEquals(listOf(ChatMessage::class, ChatMessageWithImage::class, ChatMessageWithButtons::class,
            ChatMessageWithLocationRequest::class, ChatEventRating::class), events.map { it::class })
        assertEquals(1700000000000, events[0].eventTimestamp.time)
        assertEquals("g1", events[0].userGeneratedUid)
        assertTrue(events.all { it.isHistory })
        // The account and the file are looked up by accountId 2 and attachId 9 in the response's
        // maps.
        assertEquals("Анна", events[1].account.showName)
        assertEquals("a.png", (events[1] as ChatMessageWithImage).file!!.filename)
        // The button's value is its JSON key k1, not the label Да.
        assertEquals("k1", (events[2] as ChatMessageWithButtons).buttonList.single().value)
        assertEquals(4, (events[4] as ChatEventRating).rating)
    }

    @Test
    fun voiceMessageWithoutTextAndEmptyRatingStillAdapt() {
        val response = GsonConfig.getGson().fromJson("""{"events": [
            {"id": 1, "type": "VOICE_MESSAGE", "direction": "TO_VISITOR", "creationTimestamp": 1700000000000},
            {"id": 2, "type": "RATE_RESPONSE", "direction": "FROM_VISITOR", "creationTimestamp": 1700000001000,
             "textView": {"text": ""}}], "accountMap": {}, "attachmentsMap": {}}""",
            ChatDialogEventsResponse::class.java)
        val events = ChatDialogEventAdapter.adapt(response, false, true)
        // A voice message with no textView still becomes a ChatRecord.
        assertEquals(listOf(ChatRecord::class, ChatEventRating::class), events.map { it::class })
        // Empty rating text reads as 0.
        assertEquals(0, (events[1] as ChatEventRating).rating)
    }

    @Test
    fun visitorStartsChatsAndReadsHistoryAgainstTheServer() {
        val api = ChatApi(RuntimeEnvironment.getApplication(), config)
        // CSRF comes first, and its token must not be null.
        assertTrue(ok<ChatCsrfResponse>("csrf") { s, f -> api.callForCSRF(s, f) }.token != null)
        // The extra channel attribute must reach the stub's visitor record.
        val auth = AuthData("anna").apply { put("channel", "mobile_app") }
        val visitorId = ok<ChatAuthorizeResponse>("authorize") { s, f -> api.authorize(1, auth, s, f) }.authData.visitorId
        assertEquals("mobile_app", operator.visitors().single { it.id == visitorId }.attributes["channel"])
        val welcome = ok<ChatWelcomeResponse>("welcome") { s, f -> api.welcome(1, mapOf("APP_PUSH_ID" to "p1"), s, f) }
        // A new visitor has no conversation yet; the placeholder text is the stub showcase's.
        assertNull(welcome.conversation)
        assertEquals("Опишите ваш вопрос", welcome.showcase.messagePlaceholder)

        // Builds a prechat start with a client guid, the question as first message and a name
        // field.
        fun start(guid: String, name: String): Start<ChatVisitorWebResponse<ChatConversationStartResult>> = { s, f ->
            api.submitPrechatAndStartConversation(1,
                ChatConversationStartRequest(guid, "Не проходит оплата", listOf(ChatKeyValueEntry("name", name))), s, f)
        }
        // An empty name fails through the failure callback, although the ErrorResponse code is
        // 200, and no conversation is created.
        assertEquals(200, error("prechat without name", start("g0", "")).code)
        assertTrue(operator.conversations().isEmpty())
        val c = ok("prechat", start("g1", "Анна")).result!!.conversationId
        assertEquals(visitorId, lastConversation().visitorId)
        // The prechat name is stored as a visitor attribute.
        assertEquals("Анна", operator.visitors().single { it.id == visitorId }.attributes["name"])

        operator.sendText(c, "Здравствуйте, Анна")
        ok<ChatVisitorWebResponse<ChatDialogEvent>>("message") { s, f ->
            api.newMessage(1, c, ChatNewMessageRequest("g2", "Спасибо"), s, f) }
        val history = ok<ChatHistoryResponse>("history") { s, f -> api.getHistoryDialogEvents(1, 0, s, f) }
        // History keeps order: the prechat question carries the start guid g1, the operator's text
        // has none, and the visitor's message carries g2.
        assertEquals(listOf("Не проходит оплата" to "g1", "Здравствуйте, Анна" to null, "Спасибо" to "g2"),
            history.events.events.filter { it.textView != null }.map { it.textView.text to it.textView.userGeneratedUid })

        // A second ChatApi on the same application reads the conversation as the same visitor.
        val other = ChatApi(RuntimeEnvironment.getApplication(), config)
        assertEquals(visitorId, ok<ChatConversationAndAccountData>("same visitor") { s, f ->
            other.getConversation(1, c, s, f) }.chatConversation.visitorId)
        var late = false
        // Cancelled right after it starts, this call must reach neither callback within 300 ms.
        other.getConversation(1, c, { late = true }, { _, _ -> late = true })
        other.cancelAllRequests()
        idleFor(300)
        assertTrue(!late)

        // An unavailable server answers 503 with its error text.
        stub.setUnavailable(true)
        val down = error<ChatConversationAndAccountData>("conversation while down") { s, f -> api.getConversation(1, c, s, f) }
        assertEquals(503, down.code)
        assertEquals("Сервис недоступен", down.error)
    }
}
