package ru.weldalix.chat.chatsdk.jobs

import android.Manifest
import android.animation.TimeAnimator
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonArray
import io.grpc.Server
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import ru.weldalix.chat.chatsdk.ChatClient
import ru.weldalix.chat.chatsdk.ChatTestBase
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.activity.ChatActivity
import ru.weldalix.chat.chatsdk.chatapi.model.AsrSettings
import ru.weldalix.chat.chatsdk.chatapi.service.LevitanStreamingService
import ru.weldalix.chat.chatsdk.fragment.ChatConversationFragment
import ru.weldalix.chat.chatsdk.ui.inputview.InputViewWithVoiceMessages
import ru.weldalix.stubs.asr.AsrStubServer

/** A host that picks the voice-helper input style. */
class VoiceHelperHost : ChatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.ChatUITheme_VoiceHelper)
        super.onCreate(savedInstanceState)
    }
}

private fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }

class VoiceJobsTest : ChatTestBase() {

    /** 16-bit PCM: [seconds] of a loud tone, or of silence. */
    private fun audio(seconds: Int, loud: Boolean) = ByteArray(16000 * seconds) { if (loud && it % 2 == 1) 0x20 else 0 }

    private fun conversationFragment(activity: FragmentActivity): ChatConversationFragment {
        fun find(fragments: List<Fragment>): ChatConversationFragment? = fragments.firstNotNullOfOrNull {
            it as? ChatConversationFragment ?: find(it.childFragmentManager.fragments)
        }
        return find(activity.supportFragmentManager.fragments)!!
    }

    /** The file that the voice recorder writes (Robolectric's MediaRecorder writes none). */
    private fun recordFile(activity: FragmentActivity): File {
        val fragment = conversationFragment(activity)
        val recorder = fragment.field("voiceRecorder").get(fragment)!!
        return recorder.field("recordFile").get(recorder) as File
    }

    private fun touch(view: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
    }

    /** Moves the clock on in steps, running what falls due (animations end without drawing every frame). */
    private fun advance(millis: Long) {
        repeat(4) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(millis / 4))
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Frames then come only as the clock moves: the recording timers are endless time animators, which would keep
     * an idling looper busy for ever.
     */
    private fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /** waitUntil with the clock moving a frame a poll. */
    private fun until(what: String, timeoutMs: Long = 10000, condition: () -> Boolean) =
        waitUntil(what, timeoutMs) { ShadowSystemClock.advanceBy(Duration.ofMillis(16)); condition() }

    /** Holds the record button for [millis] of the clock (the recording starts after 150 ms). */
    private fun hold(activity: FragmentActivity, millis: Long, whileRecording: () -> Unit = {}) {
        pauseFrames()
        val button = activity.findViewById<View>(R.id.record_button)
        touch(button, MotionEvent.ACTION_DOWN)
        advance(millis)
        whileRecording()
        touch(button, MotionEvent.ACTION_UP)
        advance(1000)
    }

    @Test
    fun tooShortRecordsAreCancelled() {
        val activity = openDialog()
        val events = lastConversation().events.size
        // The press shrinks the button's background and the release grows it back
        val background = activity.findViewById<View>(R.id.record_button_background_container)
        hold(activity, 50)
        assertEquals("Запись отменена", ShadowToast.getTextOfLatestToast())
        assertEquals(1f, background.scaleX)
        ShadowToast.reset()
        hold(activity, 700)
        assertEquals("Запись отменена", ShadowToast.getTextOfLatestToast())
        assertNull(visible<View>(activity, R.id.attached_record_panel))
        assertEquals(1f, background.scaleX)
        // The timer that starts the recording ran to its timeout only
        val input = allViews(activity.window.decorView).filterIsInstance<InputViewWithVoiceMessages>().single()
        assertFalse((input.field("timerRecording").get(input) as TimeAnimator).isRunning)
        until("a moment") { true }
        assertEquals(events, lastConversation().events.size)
    }

    /** Records a second of sound and sends it from the attached-record panel; gives the record's file. */
    private fun recordAndSend(activity: FragmentActivity, bytes: ByteArray): File {
        lateinit var file: File
        hold(activity, 1500) { file = recordFile(activity).apply { writeBytes(bytes) } }
        until("attached record") { visible<View>(activity, R.id.attached_record_panel) != null }
        activity.findViewById<View>(R.id.send).performClick()
        until("voice message at the server") { lastConversation().events.any { it.type == "VOICE_MESSAGE" } }
        return file
    }

    @Test
    fun heldRecordIsAttachedAndSent() {
        val activity = openDialog()
        val bytes = audio(1, true)
        recordAndSend(activity, bytes)
        val event = lastConversation().events.last()
        assertTrue(event.textView.duration >= 1000)
        assertArrayEquals(bytes, stored(event))
        until("record bubble") { visible<View>(activity, R.id.control_buttons_container) != null }
        assertNull(visible<View>(activity, R.id.attached_record_panel))
    }

    @Test
    fun failedVoiceMessageLeavesTheInputFree() {
        val activity = openDialog()
        val input = ChatClient.get().getChatController()!!.inputController
        hold(activity, 1500) { recordFile(activity).writeBytes(audio(1, true)) }
        until("attached record") { visible<View>(activity, R.id.attached_record_panel) != null }
        // the record is uploaded, then the server fails the voice message that names it
        sendUntilUploaded(activity)
        stub.setUnavailable(true)
        until("input free after the failed send") { !input.isInputBlocked }
        assertTrue(lastConversation().events.none { it.type == "VOICE_MESSAGE" })
    }

    @Test
    fun recordUploadedWhileTheHostAppStartsTheConversationFreesTheInput() {
        restartStub { it.add("prechatFields", JsonArray()) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = openChat().get()
        waitUntil("inline dialog") { visible<EditText>(activity, R.id.input_text)?.isEnabled == true }
        val engine = ChatClient.get().getChatController()!!
        hold(activity, 1500) { recordFile(activity).writeBytes(audio(1, true)) }
        until("attached record") { visible<View>(activity, R.id.attached_record_panel) != null }
        // the host app's message starts the conversation before the record's upload is answered
        engine.sendMessage("Из приложения", "host-1")
        sendUntilUploaded(activity)
        Thread.sleep(300)
        until("conversation started, input free", 20000) {
            operator.conversations().isNotEmpty() && !engine.inputController.isUploading && !engine.inputController.isInputBlocked
        }
        assertEquals(listOf("Из приложения"), visitorTexts())
    }

    @Test
    fun sentRecordPlaysInTheList() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val activity = openDialog()
        recordAndSend(activity, audio(1, true))
        // The row settles once the server's copy of the record, which an events request started while the record was
        // pending brings, has taken its place with a play item of its own, or once the app has asked for events after
        // the record (then no copy comes). A tap before that can hit a row about to go, or start a play that the
        // replacement stops.
        val sent = lastConversation().events.last()
        val playList = conversationFragment(activity).chatConversationViewModel.getPlayListItemManager()
        val engine = ChatClient.get().getChatController()!!
        fun play(): ViewFlipper? = activity.findViewById(R.id.control_buttons_container)
        until("settled record row") {
            play()?.hasOnClickListeners() == true && (playList.items.map { it.id } == listOf(sent.id) ||
                engine.field("lastEventsRequestTimestamp").getLong(engine) >= sent.creationTimestamp)
        }
        play()!!.performClick()
        until("playing") { play()?.displayedChild == 1 }
        until("played to the end") { play()?.displayedChild == 0 }
    }

    @Test
    fun streamingServiceRecognisesSpeechAndReportsSilence() {
        val asr: Server = AsrStubServer.start(0)
        try {
            val texts = ArrayList<String>()
            val completes = ArrayList<Int?>()
            val errors = ArrayList<Throwable>()
            val service = LevitanStreamingService("localhost:${asr.port}", { texts.add(it) }, { errors.add(it) },
                { completes.add(it) })
            service.prepareRecognitionService(AsrSettings(vendor = "WELDALIX_GRPC", noInputTimeout = 6000))
            service.sendChunk(audio(1, true))
            until("partial text") { texts.isNotEmpty() }
            service.sendCompleted()
            until("final answer") { completes.isNotEmpty() }
            assertEquals(listOf("слово 1"), texts)
            assertEquals(6000, completes[0])

            service.prepareRecognitionService(AsrSettings(noInputTimeout = 3000))
            service.sendChunk(audio(1, false))
            service.sendCompleted()
            until("no-input answer") { completes.size == 2 }
            assertEquals(listOf("слово 1"), texts)
            assertEquals(3000, completes[1])
            assertTrue(errors.isEmpty())
        } finally {
            asr.shutdownNow()
        }
    }

    @Test
    fun voiceHelperSendsRecognisedSpeech() {
        val asr: Server = AsrStubServer.start(0)
        try {
            // the microphone hears a loud tone, a quarter second a read
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(250)
                    data.fill(0x2000, offset, offset + size)
                    return size
                }
            })
            val activity = openDialog {
                val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
                ChatActivity.start(host, null, config, null, null)
                val intent = shadowOf(host).nextStartedActivity.setClass(host, VoiceHelperHost::class.java)
                Robolectric.buildActivity(VoiceHelperHost::class.java, intent).setup().get()
            }
            // the speech server's address is a resource (a fixed port): point the client at the stand-in instead
            val model = conversationFragment(activity).chatConversationViewModel
            val service = model.field("levitanStreamingService").get(model)!!
            service.field("grpcHost").set(service, "localhost:${asr.port}")
            pauseFrames()
            activity.findViewById<View>(R.id.voice_helper_record_button_container).performClick()
            until("recognised text", 20000) { shows(activity, "слово 1") }
            activity.findViewById<View>(R.id.recognition_pulse_button).performClick()
            until("message at the server") { lastConversation().events.any { it.textView?.text?.contains("слово 1") == true } }
            until("microphone released") { model.voiceRecorder?.isRecording == false }
        } finally {
            asr.shutdownNow()
        }
    }
}
