/*
 * Checks the SDK's logic classes directly against the stub server rather than through the screens:
 * file downloads with progress and retry, the resend queue on its own and inside a running chat,
 * history loading for a quoted message missing from the cache, image fetching from a worker
 * thread, a lookup with no visible row, and clean-up of old voice records. Most tests first
 * register a visitor through ChatApi and have the operator open a conversation for them. Results
 * arrive asynchronously, so each check polls with waitUntil from ChatTestBase before asserting.
 */
package ru.weldalix.chat.chatsdk.controller

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import javax.imageio.ImageIO
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import retrofit2.Call
import ru.weldalix.chat.chatsdk.ChatClient
import ru.weldalix.chat.chatsdk.ChatTestBase
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecordsStorageImpl
import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatDialogEventsResponse
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatHistoryResponse
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile
import ru.weldalix.chat.chatsdk.controller.file.ChatDownloadingFile
import ru.weldalix.chat.chatsdk.controller.file.FileController
import ru.weldalix.chat.chatsdk.controller.file.FileProgressListener
import ru.weldalix.chat.chatsdk.datasources.ConversationItemsIterator
import ru.weldalix.chat.chatsdk.datasources.ImageViewerNetworkDataSource
import ru.weldalix.chat.chatsdk.datasources.messages.cache.MessagesCacheDataSource
import ru.weldalix.chat.chatsdk.interactors.AutoResendFailedMessagesInteractor
import ru.weldalix.chat.chatsdk.jobs.advance
import ru.weldalix.chat.chatsdk.model.event.ChatDate
import ru.weldalix.chat.chatsdk.model.event.ChatFakeMessage
import ru.weldalix.chat.chatsdk.model.event.ChatMessage
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationListItemWrapper
import ru.weldalix.stubs.chat.ChatStore

/** The rules of the logic classes that the jobs rest on: downloads, the resend queue, caches, clean-up. */
class LogicRulesTest : ChatTestBase() {

    /**
     * Read through a getter, so each use fetches the application Robolectric currently provides
     * instead of one captured when the test instance was built.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /** A visitor known to the stub (through the SDK's own client) with a conversation that the operator opened. */
    private fun conversation(chatApi: ChatApi): ChatStore.Conversation {
        // Flipped by the welcomeData success callback; the calls finish asynchronously, so
        // waitUntil below polls this flag.
        var ready = false
        // welcomeData is chained inside callForCSRF's success lambda, so it only goes out after
        // that first call succeeds; a failure in either throws an AssertionError carrying the
        // cause.
        chatApi.callForCSRF({ chatApi.welcomeData(1, { ready = true }, { _, t -> throw AssertionError(t) }) },
            { _, t -> throw AssertionError(t) })
        waitUntil("visitor") { ready }
        // last() relies on the visitor that welcomeData just registered being the newest one in
        // the operator's list.
        return operator.startConversation(operator.visitors().last().id, "Здравствуйте")
    }

    @Test
    fun chatFileIsDownloadedWithProgressAndAFailedOneIsRetried() {
        val c = conversation(ChatApi(context, config)).id
        // 50,000 bytes of a repeating pattern, so a truncated or reordered copy would not match in
        // assertArrayEquals.
        val bytes = ByteArray(50_000) { (it % 251).toByte() }
        val event = operator.sendFile(c, "report.pdf", "application/pdf", bytes, "")
        // length is set to 1 while the size assertion below expects 50,000, so the test requires
        // the reported size to come from the download itself and not from this field.
        val file = ChatFile().apply { id = event.textView.attachId; filename = "report.pdf"; length = 1 }
        val controller = FileController(context, config)
        val progress = ArrayList<Long>()
        var finished = false
        val download = controller.downloadFile(file, c)
        // The listener is attached after downloadFile has returned; each progress callback records
        // the loaded count, and any error fails the test at once.
        download.progressListener = object : FileProgressListener(download) {
            override fun onProgress(chatDownloadingFile: ChatDownloadingFile) { progress.add(chatDownloadingFile.loaded) }
            override fun onError(chatDownloadingFile: ChatDownloadingFile) = throw AssertionError("download failed")
            override fun onFinish(chatDownloadingFile: ChatDownloadingFile) { finished = true }
        }
        waitUntil("download") { finished }
        assertArrayEquals(bytes, File(download.localPath).readBytes())
        assertEquals(50_000L, download.size)
        assertEquals(50_000L, progress.last())
        // zipWithNext pairs neighbouring reports; for example [10000, 30000, 50000] gives (10000,
        // 30000) and (30000, 50000), and no pair may go down.
        assertTrue(progress.zipWithNext().all { (a, b) -> a <= b })
        // A finished download is kept by the controller: asking again for the same file and
        // conversation returns the same object instead of starting a new fetch.
        assertSame(download, controller.downloadFile(file, c))

        // a file the server doesn't hold fails, leaves no file behind, and is fetched again on the next try
        val missing = ChatFile().apply { id = 999; filename = "gone.txt" }
        val failed = controller.downloadFile(missing, c)
        waitUntil("failure") { failed.isError }
        assertFalse(File(failed.localPath).exists())
        // A failed download is not reused; the next request for the same file creates a new
        // ChatDownloadingFile.
        assertNotSame(failed, controller.downloadFile(missing, c))
    }

    @Test
    fun failedMessagesWaitInOrderAndAreResentWhenBackOnline() {
        // Switches the send step below between calling success and calling failed.
        var online = false
        val sent = ArrayList<String>()
        var checkedAfterResend = 0
        // The first lambda is the send step the queue calls for each queued message; it records
        // the guid only while online.
        val queue = AutoResendFailedMessagesInteractor({ message, success, failed ->
            if (online) { sent.add(message.guid); success() } else failed()
        }, { checkedAfterResend++ })
        val reported = ArrayList<String>()
        val first = ChatFakeMessage("Первое", "g1", null)
        queue.addFailedMessage(first, reported::add)
        // Adding the same message twice must not queue it twice, because only g1 and g2 are
        // expected to go out.
        queue.addFailedMessage(first, reported::add)
        queue.addFailedMessage(ChatFakeMessage("Второе", "g2", null), reported::add)
        val deleted = ChatFakeMessage("Удалённое", "g3", null)
        queue.addFailedMessage(deleted, reported::add)
        queue.deleteFailedMessageFromResendQueue(deleted)
        // A message deleted from the queue stays out: adding g3 again after its deletion is
        // ignored, as the sent list later holds only g1 and g2.
        queue.addFailedMessage(deleted, reported::add)

        // still offline: nothing goes out and the messages stay queued
        queue.tryResendAllFailedMessagesNow(null)
        // An attempt while offline calls failed() for each message; the messages stay queued and
        // nothing is reported.
        assertTrue(sent.isEmpty() && queue.containsMessagesForResend())

        online = true
        var emptied = false
        // The callback runs once the queue has been emptied by successful sends, and the sends
        // follow the order the messages were added in.
        queue.tryResendAllFailedMessagesNow { emptied = true }
        assertEquals(listOf("g1", "g2"), sent)
        // reported stays empty: a successful resend does not call the per-message callback given
        // to addFailedMessage.
        assertTrue(emptied && !queue.containsMessagesForResend() && reported.isEmpty())

        // leaving the chat reports what is still queued as failed
        queue.addFailedMessage(ChatFakeMessage("Третье", "g4", null), reported::add)
        // Reflection reads the private needToResendMessagesList, whose entries pair a message with
        // its timeout Job; single() also asserts that exactly one message is queued.
        @Suppress("UNCHECKED_CAST")
        val timeout = (queue.javaClass.getDeclaredField("needToResendMessagesList").apply { isAccessible = true }
            .get(queue) as Collection<Pair<*, Job>>).single().second
        // Reports each message still queued through the callback passed here and empties the
        // queue.
        queue.setAllResendMessagesFailed(reported::add)
        assertEquals(listOf("g4"), reported)
        // its five-minute timeout, which would report it once more, is cancelled with it
        assertTrue(timeout.isCancelled)
        assertFalse(queue.containsMessagesForResend())
    }

    @Test
    fun queuedMessageIsResentWhenTheChatIsBackOnline() {
        // Unlike the previous test, this one runs the whole SDK started through openChat rather
        // than the interactor on its own.
        openChat(AuthData("petr"))
        val chat = ChatClient.get().getChatController()!!
        waitUntil("socket") { chat.webSocketController?.socketState == WebSocketController.WebSocketState.CONNECTED }
        val c = operator.startConversation(operator.visitors().first { it.username == "petr" }.id, "Здравствуйте")
        waitUntil("dialog") { chat.conversationId == c.id }
        val input = chat.inputController
        // Setting the offline flag by hand makes the input controller react as if the network
        // dropped; isAttachBlocked turning true shows it has noticed.
        chat.connectionStatus.isOffline().value = true
        waitUntil("offline seen") { input.isAttachBlocked }
        // conversationId is set so the resend is addressed to this conversation.
        input.addFailedMessageToQueue(ChatFakeMessage("Пока не было сети", "resend-1", null).apply { conversationId = c.id })
        // Going back online must trigger the resend with no further call from the test.
        chat.connectionStatus.isOffline().value = false
        // The server's copy is found by userGeneratedUid, which carries the guid given to
        // ChatFakeMessage.
        waitUntil("resent at the server") { c.events.any { it.textView?.userGeneratedUid == "resend-1" } }
        waitUntil("queue emptied") { !input.autoResendFailedMessagesInteractor.containsMessagesForResend() }
        assertEquals("Пока не было сети", c.events.last().textView.text)
        // kill(true) removes the chat controller that openChat started.
        ChatClient.get().kill(true)
    }

    @Test
    fun quotedMessageMissingFromCacheIsLoadedFromHistory() {
        val chatApi = ChatApi(context, config)
        val c = conversation(chatApi).id
        val quoted = operator.sendText(c, "Цитируемое").id
        // A fresh cache holds no messages, so the quoted id can only be found by loading history.
        val cache = MessagesCacheDataSource()
        val pages = ArrayList<Pair<Long, ChatDialogEventsResponse>>()
        val errors = ArrayList<String?>()
        cache.onHistoryLoaded { page, data -> pages.add(page to data) }
        cache.onRequestError { response, _ -> errors.add(response?.error) }
        // a request that throws at once is reported, and the next tick still loads the page
        assertNull(cache.loadOnTick(quoted, 1, object : ChatApi(context, config) {
            override fun getHistoryDialogEvents(showcaseId: Long, page: Long, onSuccess: SuccessCallback<ChatHistoryResponse>?,
                onError: FailureCallback?): Call<ChatHistoryResponse> = throw IllegalStateException("no connection")
        }))
        assertEquals(listOf("no connection"), errors)
        // A tick with a working ChatApi also returns null, because the page is requested
        // asynchronously and lands in the cache later.
        assertNull(cache.loadOnTick(quoted, 1, chatApi))
        waitUntil("history page") { pages.isNotEmpty() }
        // The loaded page is reported under key 0, and its events include the quoted message.
        assertEquals(0L, pages[0].first)
        assertTrue(pages[0].second.events.any { it.id == quoted })
        // Once the page has arrived, the same tick call returns the message straight from the
        // cache.
        assertEquals("Цитируемое", (cache.loadOnTick(quoted, 1, chatApi) as ChatMessage).text)
        assertNull(cache.getReplyMessageFromId(quoted, false))
    }

    @Test
    fun imageAskedForOnAWorkerThreadIsLoadedAndSaved() {
        val c = conversation(ChatApi(context, config)).id
        // A 4×4 RGB image is encoded to PNG in memory so that the server holds a real image file.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        val event = operator.sendFile(c, "photo.png", "image/png", png.toByteArray(), null)
        // Only the id is set; getURL builds the address from the config and the conversation id.
        val url = ChatFile().apply { id = event.textView.attachId }.getURL(config, c)
        val source = ImageViewerNetworkDataSource(context)
        var result: Any? = null
        // getImage is called on a separate thread that is joined at once; either callback or a
        // thrown exception is stored in result, so the assertion message shows what came back.
        Thread { try { source.getImage(url, { result = it }, { result = it }) } catch (e: Exception) { result = e } }
            .apply { start(); join() }
        // Each poll calls advance(100) before checking result, so any work getImage left pending
        // gets a chance to run.
        waitUntil("image") { advance(100); result != null }
        assertTrue("$result", (result as? File)?.exists() == true)
    }

    @Test
    fun noFirstVisibleRowFindsNoEvent() {
        val rows = listOf(ConversationListItemWrapper(ChatDate(Date())))
        // RecyclerView.NO_POSITION as the first visible row must give null instead of an index
        // error, even though a row exists.
        assertNull(ConversationItemsIterator().getNextAfterChatEvent(RecyclerView.NO_POSITION, rows))
    }

    @Test
    fun voiceRecordsOlderThanADayAreCleared() {
        val storage = VoiceRecordsStorageImpl()
        // The clean-up is checked in both the new-records directory and the downloads directory.
        val dirs = listOf(storage.getNewRecordsDir(context), storage.getRecordsDownloadDir(context))
        // The last-modified time is set 25 × 3,600,000 ms = 90,000,000 ms, that is 25 hours, in
        // the past, beyond the one-day limit the test name sets.
        val old = dirs.map { File(it.apply { mkdirs() }, "old.aac").apply { writeText("a"); setLastModified(System.currentTimeMillis() - 25 * 3600_000L) } }
        // Fresh files use the storage's own file name with .aac and keep the current modification
        // time.
        val fresh = dirs.map { File(it, storage.getNewRecordsFileName() + ".aac").apply { writeText("b") } }
        storage.startBackgroundClear(context)
        // The clean-up runs in the background, so the test polls until every old file is gone and
        // only then checks that the fresh ones survived.
        waitUntil("clean-up") { old.none { it.exists() } }
        assertTrue(fresh.all { it.exists() })
    }
}
