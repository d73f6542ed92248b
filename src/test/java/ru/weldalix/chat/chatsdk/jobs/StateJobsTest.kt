/*
 * Tests of how the chat copes with changing state. They cover operator voice messages played in
 * turn with their files removed, failed sends and requests, lost and resumed sockets, and
 * lifecycle restarts. They also cover offline and blocked showcases, history paging and grouping
 * by day. The internal helpers advance and tapSend can be used by other test classes of the
 * module. advance moves the paused main-looper clock, which makes socket retries and hide timers
 * fall due. So timing checks compare state right after moving a known number of milliseconds
 * rather than waiting in real time.
 */
package ru.weldalix.chat.chatsdk.jobs

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.weldalix.chat.chatsdk.ChatClient
import ru.weldalix.chat.chatsdk.ChatTestBase
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile
import ru.weldalix.chat.chatsdk.controller.WebSocketController
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData
import ru.weldalix.chat.chatsdk.fragment.ChatFragment

/** Moves the main looper's clock on, running what falls due (socket retries, hide timers...). */
internal fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Types [text] into the conversation input and taps send, without waiting for the server. */
internal fun ChatTestBase.tapSend(activity: Activity, text: String) {
    type(activity.findViewById(R.id.input_text), text)
    activity.findViewById<View>(R.id.send).performClick()
}

class StateJobsTest : ChatTestBase() {

    /** Media players made from now on play half a second; gives them as they are made. */
    private fun halfSecondPlayers() = ArrayList<ShadowMediaPlayer>().also { players ->
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        // The shadow of each MediaPlayer is recorded as it is created, so players.last() is the
        // newest. The info provider gives every source a 500 ms length, so advancing 600 ms lets
        // one clip end.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    /**
     * Four clips from the operator must play in order, each clip's file deleted once the next
     * starts. All downloads must be gone at the end, with one socket open for the visitor. An
     * empty clip must produce the speech error row.
     */
    @Test
    fun operatorVoiceMessagesPlayInTurnAndAreDeleted() {
        val players = halfSecondPlayers()
        val activity = startDialog()
        val c = lastConversation().id
        // Each clip is three bytes whose first byte is its number 1..4, so the files can be told
        // apart by content.
        val clips = (1..4).map { byteArrayOf(it.toByte(), 0, 0) }
        clips.forEach { operator.speech(c, "audio/wav", it) }
        val dir = File(activity.filesDir, "nchat_downloads")
        fun file(content: ByteArray) = dir.listFiles().orEmpty().firstOrNull { it.readBytes().contentEquals(content) }
        // A clip counts as playing when the newest player is started on the downloaded file
        // holding that content. With no file, the path "-" matches nothing, so the check is false.
        fun playing(content: ByteArray) = players.lastOrNull()?.state == ShadowMediaPlayer.State.STARTED &&
            players.last().dataSource == DataSource.toDataSource(activity, Uri.parse(file(content)?.path ?: "-"))
        // Also waits for the fourth file, so every download is done before the clock is moved.
        waitUntil("first speech playing") { playing(clips[0]) && file(clips[3]) != null }
        for (i in 1..3) {
            // 600 ms passes the 500 ms clip length. For example, at i = 1 clip 1 ends, clip 2
            // starts and clip 1's file is gone.
            advance(600)
            assertTrue("clip ${i + 1} playing", playing(clips[i]))
            assertNull(file(clips[i - 1]))
        }
        advance(600)
        assertTrue(dir.listFiles().orEmpty().isEmpty())
        assertEquals(4, players.size)
        assertEquals(1, operator.sockets(lastConversation().visitorId))

        operator.speech(c, "audio/wav", ByteArray(0))
        waitUntil("speech error row") {
            rowWith(activity, activity.getString(R.string.nchat_text_to_speech_error_message)) != null
        }
    }

    /**
     * The first speech fails to download while the stub is down, and playing the second raises an
     * IOException. The third must still start playing.
     */
    @Test
    fun operatorVoiceMessageThatCannotBeLoadedOrPlayedIsSkipped() {
        val players = halfSecondPlayers()
        val activity = startDialog()
        val c = lastConversation().id
        // the speeches' files get the ids 1, 2, 3 and are saved as "<id>_<id>"
        fun source(id: Int) = DataSource.toDataSource(activity,
            Uri.parse(File(File(activity.filesDir, "nchat_downloads"), "${id}_$id").path))
        ShadowMediaPlayer.addException(source(2), IOException("unreadable"))
        val downloads = ChatClient.get().getChatController()!!.fileController
        stub.setUnavailable(true)
        operator.speech(c, "audio/wav", byteArrayOf(1, 0, 0))
        // A bare ChatFile carrying only id 1 is used to look up that download's state.
        waitUntil("failed download") { downloads.getDownloadingFile(ChatFile().apply { id = 1 })?.isError == true }
        stub.setUnavailable(false)
        operator.speech(c, "audio/wav", byteArrayOf(2, 0, 0))
        operator.speech(c, "audio/wav", byteArrayOf(3, 0, 0))
        // Passes a longer timeout, since two failing clips come before the third.
        waitUntil("third speech playing", 15000) {
            players.lastOrNull()?.state == ShadowMediaPlayer.State.STARTED && players.last().dataSource == source(3)
        }
    }

    /**
     * A message that failed while the stub was down must reach the server before the next one, so
     * "Первое" and "Второе" arrive in that order.
     */
    @Test
    fun failedMessageIsResentBeforeTheNextOne() {
        val activity = beginDialog()
        stub.setUnavailable(true)
        tapSend(activity, "Первое")
        waitUntil("send failed") { rowWith(activity, activity.getString(R.string.nchat_error_service_unavailable)) != null }
        assertTrue(lastConversation().events.none { it.textView?.text == "Первое" })
        stub.setUnavailable(false)
        tapSend(activity, "Второе")
        waitUntil("both messages at the server") {
            lastConversation().events.count { it.textView?.text in setOf("Первое", "Второе") } == 2
        }
        // drop(1) skips the first event, so the two texts must follow it directly and in this
        // order.
        assertEquals(listOf("Первое", "Второе"), lastConversation().events.drop(1).map { it.textView?.text })
        waitUntil("both on screen") { rowWith(activity, "Первое") != null && rowWith(activity, "Второе") != null }
    }

    /**
     * After the sockets are dropped, a banner and an error row report the loss. 2 s later the
     * banner says connecting. After another 2 s the banner and row are gone, and live messages
     * arrive again.
     */
    @Test
    fun lostSocketShowsStateAndReconnects() {
        val activity = beginDialog()
        val banner = activity.findViewById<TextView>(R.id.connection_state)
        val lost = activity.getString(R.string.nchat_connection_state_disconnected)
        // The clock is moved past nchat_error_delay first, so delayed work already pending falls
        // due before the drop.
        advance(activity.resources.getInteger(R.integer.nchat_error_delay).toLong())
        stub.dropSockets()
        waitUntil("disconnected banner and error row") {
            banner.isShown && banner.text == lost && rowWith(activity, lost) != null
        }
        advance(2000)
        assertEquals(activity.getString(R.string.nchat_connection_state_connecting), banner.text)
        advance(2000)
        waitUntil("reconnected") { !banner.isShown && rowWith(activity, lost) == null }
        operator.sendText(lastConversation().id, "Снова на связи")
        waitUntil("live message after reconnect") { rowWith(activity, "Снова на связи") != null }
    }

    /**
     * While paused, even 4 s of clock plus half a second of idling must not open a socket for the
     * visitor. Resume must reconnect it.
     */
    @Test
    fun pausedChatIsNotReconnectedUntilItResumes() {
        val chat = openChat()
        val activity = beginDialog { chat.get() }
        val visitor = lastConversation().visitorId
        advance(activity.resources.getInteger(R.integer.nchat_error_delay).toLong())
        stub.dropSockets()
        waitUntil("socket lost") {
            ChatClient.get().getChatController()!!.webSocketController.socketState == WebSocketController.WebSocketState.ERROR
        }
        chat.pause()
        advance(4000)
        idleFor(500)
        assertEquals(0, operator.sockets(visitor))
        chat.resume()
        waitUntil("reconnected on resume") { operator.sockets(visitor) == 1 }
    }

    /**
     * Two rounds of stop and restart must not add children to the fragment's lifecycleScope job.
     * After destroy, a connectivity broadcast must leave the offline flag false.
     */
    @Test
    fun chatReopenedFromTheBackgroundWatchesOnceAndStopsWhenClosed() {
        val chat = openChat()
        waitUntil("prechat") { visible<View>(chat.get(), R.id.submit_prechat) != null }
        val fragment = chat.get().supportFragmentManager.fragments.single { it is ChatFragment }
        // Counts the child jobs of the scope's Job, that is, the coroutines launched in it that
        // are still active.
        fun collectors() = fragment.lifecycleScope.coroutineContext[Job]!!.children.count()
        val first = collectors()
        repeat(2) { chat.pause().stop().start().resume(); pump() }
        assertEquals(first, collectors())

        chat.pause().stop().destroy()
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        pump()
        assertEquals(false, ChatClient.get().getChatController()!!.connectionStatus.isOffline().value)
    }

    /**
     * A failing request shows the unavailable row, which must disappear once nchat_error_delay ms
     * have passed on the clock.
     */
    @Test
    fun failedRequestShowsErrorRowThatHides() {
        val activity = beginDialog()
        val unavailable = activity.getString(R.string.nchat_error_service_unavailable)
        stub.setUnavailable(true)
        operator.sendText(lastConversation().id, "Не дойдёт")
        waitUntil("error row") { rowWith(activity, unavailable) != null }
        advance(activity.resources.getInteger(R.integer.nchat_error_delay).toLong())
        waitUntil("error row hidden") { rowWith(activity, unavailable) == null }
    }

    /**
     * With operators offline, a new chat shows the notice, and the rating, video call and history
     * buttons are not shown.
     */
    @Test
    fun operatorsOfflineShowTheNoticeAndHideToolbarButtons() {
        beginDialog().finish()
        ChatClient.get().kill(true)
        operator.setOnline(false)
        val activity = openChat().get()
        waitUntil("offline notice") { rowWith(activity, "Операторы сейчас не в сети. Оставьте сообщение, мы ответим позже.") != null }
        for (id in listOf(R.id.rating_button, R.id.video_call_button, R.id.send_chat_history)) {
            assertNull(visible<View>(activity, id))
        }
    }

    /**
     * Blocking hides the toolbar and list behind the blocked screen until it is lifted. Once
     * assign(…, 2) has put "Анна" in the dialog, blocking again only sets isShowcaseBlocked. The
     * dialog and input stay on screen.
     */
    @Test
    fun blockedShowcaseShowsBlockedScreenUnlessAnOperatorHoldsTheDialog() {
        val activity = beginDialog()
        operator.setBlocked(true)
        val blocked = activity.findViewById<View>(R.id.showcase_blocked_error_layout)
        waitUntil("blocked screen") { blocked.isShown }
        assertTrue(shows(activity, "Чат временно недоступен"))
        assertFalse(activity.findViewById<View>(R.id.chat_toolbar).isShown)
        assertFalse(activity.findViewById<View>(R.id.messages_list).isShown)
        operator.setBlocked(false)
        waitUntil("chat back") { !blocked.isShown && activity.findViewById<View>(R.id.messages_list).isShown }

        operator.assign(lastConversation().id, 2)
        waitUntil("operator assigned") { shows(activity, "Анна") }
        operator.setBlocked(true)
        waitUntil("showcase blocked") { ChatClient.get().getChatController()?.isShowcaseBlocked == true }
        assertFalse(blocked.isShown)
        assertNotNull(visible<EditText>(activity, R.id.input_text))
    }

    /**
     * Four conversations are made for one visitor, the first three resolved. After a restart,
     * scrolling to the top must page in older conversations until "Разговор 1" is loaded, and the
     * list must hold them oldest first.
     */
    @Test
    fun olderConversationsLoadAsTheListIsScrolledUp() {
        val first = startDialog("Разговор 1")
        val visitor = lastConversation().visitorId
        operator.resolve(lastConversation().id)
        for (i in 2..3) {
            operator.startConversation(visitor, "Разговор $i")
            operator.resolve(lastConversation().id)
        }
        operator.startConversation(visitor, "Разговор 4")
        first.finish()
        ChatClient.get().kill(true)
        val activity = openChat(AuthData("petr")).get()
        waitUntil("chat") { visible<View>(activity, R.id.messages_list) != null }
        val list = activity.findViewById<RecyclerView>(R.id.messages_list)
        // the visitor's swipe to the top: a step down and all the way up
        waitUntil("oldest conversation, no more to load") {
            // The step down changes the scroll position, so the jump up is a fresh scroll even
            // when the list is already at the top.
            list.run { scrollBy(0, 1); scrollBy(0, -100_000) }
            // ?.isShown != true treats a missing progress view the same as a hidden one.
            rowWith(activity, "Разговор 1") != null && activity.findViewById<View>(R.id.history_load_progress)?.isShown != true
        }
        assertEquals(listOf("Разговор 1", "Разговор 2", "Разговор 3", "Разговор 4"),
            screenOrder(list, (1..4).map { "Разговор $it" }))
    }

    /** The [texts] in the order the list holds them, scrolling through it. */
    private fun screenOrder(list: RecyclerView, texts: List<String>): List<String> {
        // LinkedHashSet keeps the first-seen order and drops repeats. For example, a text seen at
        // positions 3 and 4 is kept once, at 3.
        val seen = LinkedHashSet<String>()
        for (pos in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(pos)
            waitUntil("row $pos") { list.findViewHolderForAdapterPosition(pos) != null }
            // Each row is checked after it has a view holder, and every given text shown anywhere
            // in that row is added.
            texts.filterTo(seen) { t -> allViews(list.findViewHolderForAdapterPosition(pos)!!.itemView).any { it is TextView && it.text.toString() == t } }
        }
        return seen.toList()
    }

    @Test
    fun messagesAreGroupedByDay() {
        val first = beginDialog("Вчерашний вопрос")
        val old = lastConversation()
        // 24 hours earlier than now, in milliseconds, so the old events fall on the previous day.
        val yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L
        // The events are changed while holding the operator's lock, as elsewhere in these tests
        // when stub data is read or written.
        synchronized(operator) { old.events.forEach { it.creationTimestamp = yesterday } }
        operator.resolve(old.id)
        first.finish()
        ChatClient.get().kill(true)
        operator.startConversation(old.visitorId, "Сегодняшний ответ")
        val activity = openChat().get()
        waitUntil("history and today") { rowWith(activity, "Вчерашний вопрос") != null && rowWith(activity, "Сегодняшний ответ") != null }
        val list = activity.findViewById<RecyclerView>(R.id.messages_list)
        val dates = HashSet<String>()
        // Only the first and last positions are laid out, and the date labels of every row then on
        // screen are collected. The set drops repeats, so two entries mean two different days.
        for (pos in listOf(0, list.adapter!!.itemCount - 1)) {
            list.scrollToPosition(pos)
            waitUntil("row $pos laid out") { list.findViewHolderForAdapterPosition(pos) != null }
            (0 until list.childCount).mapNotNullTo(dates) { list.getChildAt(it).findViewById<TextView>(R.id.date_text)?.text?.toString() }
        }
        assertEquals(dates.toString(), 2, dates.size)
        val divider = activity.findViewById<View>(R.id.fixed_date_divider)
        list.scrollToPosition(0)
        waitUntil("fixed date divider shown") { divider.alpha == 1f }
        // 2.5 s on the clock must fade the fixed divider back to alpha 0.
        advance(2500)
        assertEquals(0f, divider.alpha)
    }
}
