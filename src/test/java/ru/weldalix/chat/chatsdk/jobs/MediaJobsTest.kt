/*
 * Covers the visitor's attachments from start to end: documents from the picker, camera photos,
 * location fixes and the refusals for bad input. Files are written into the app's external files
 * directory, exposed through a FileProvider URI, and given to the content resolver's shadow as
 * input streams. Results are then delivered to the activity as if the picker or camera had
 * returned. Uploads are checked by fetching the stored bytes back from the server and comparing
 * them byte for byte. Location is driven through ShadowLocationManager, where enableLocation
 * switches the service and the GPS provider together and simulateLocation supplies the fix.
 */
package ru.weldalix.chat.chatsdk.jobs

import android.Manifest.permission
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.widget.Button
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.FileProvider
import com.google.gson.JsonArray
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowToast
import ru.weldalix.chat.chatsdk.ChatClient
import ru.weldalix.chat.chatsdk.ChatTestBase
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.activity.ChatActivity
import ru.weldalix.chat.chatsdk.ui.internal.AttributesView
import ru.weldalix.stubs.chat.ChatStore

/** Opens the chat and submits the prechat form with a question, so the conversation input shows. */
internal fun ChatTestBase.openDialog(open: () -> ChatActivity = { openChat().get() }): ChatActivity {
    // The storage, camera, location and audio permissions are granted before the dialog opens, so
    // the attachment actions in these tests find them already held.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.READ_EXTERNAL_STORAGE, permission.CAMERA,
        permission.WRITE_EXTERNAL_STORAGE, permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION,
        permission.RECORD_AUDIO)
    // beginDialog receives the question and the operator's name, and open decides how the chat
    // activity is obtained.
    return beginDialog("Вопрос", "Анна", open = open)
}

/** The file of the event as the stub serves it back. */
internal fun ChatTestBase.stored(event: ChatStore.Event): ByteArray =
    URL("${stub.apiHost()}/api/visitor/1/conversations/${event.conversationId}/files/${event.textView.attachId}")
        .readBytes()

/** Turns location on or off with its GPS provider; gives the shadow that reports fixes. */
internal fun enableLocation(context: Context, enabled: Boolean): ShadowLocationManager {
    // The returned shadow is what the tests later use to call simulateLocation.
    val manager = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    // Both the global location switch and the GPS provider are set, because the error test turns
    // the provider off separately from the switch.
    manager.setLocationEnabled(enabled)
    manager.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
    return manager
}

internal fun locationFix() = Location(LocationManager.GPS_PROVIDER).apply {
    latitude = 55.75
    longitude = 37.61
    time = System.currentTimeMillis()
    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
}

class MediaJobsTest : ChatTestBase() {

    /** Taps attach, then the chat menu item (0 photo, 1 video, 2 document, 3 location). */
    private fun menuItem(activity: Activity, index: Int) {
        // Each call opens the attach menu again before tapping the item, since choosing an item is
        // expected to close it.
        activity.findViewById<View>(R.id.attach).performClick()
        activity.findViewById<ViewGroup>(R.id.chat_menu_items_list).getChildAt(index).performClick()
        pump()
    }

    private fun fileUri(activity: Activity, name: String, bytes: ByteArray): Uri {
        // The file lives under the external files directory, which the FileProvider with authority
        // ru.weldalix.chatsdk.provider is expected to serve.
        val file = File(activity.getExternalFilesDir(null), name).apply { writeBytes(bytes) }
        val uri = FileProvider.getUriForFile(activity, "ru.weldalix.chatsdk.provider", file)
        // Robolectric cannot open a provider's file descriptor on this JVM; the bytes are the file's.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        return uri
    }

    /** Answers the document picker that the menu opened with invoice.txt; gives its bytes once its chip shows. */
    private fun pickDocument(activity: Activity): ByteArray {
        // This takes the intent that the menu's document item started, and the assertion checks
        // that it is a GET_CONTENT picker.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val bytes = "счёт 42".toByteArray()
        // The result comes back as if the picker had returned the FileProvider URI of invoice.txt
        // with RESULT_OK.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(fileUri(activity, "invoice.txt", bytes)))
        // The helper returns only after the chip named invoice.txt shows, so callers can send at
        // once.
        waitUntil("file chip") { shows(activity, "invoice.txt") }
        return bytes
    }

    /** Fills the prechat form of [activity] with a question and attaches invoice.txt; gives the file's bytes. */
    private fun prechatWithDocument(activity: Activity): ByteArray {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.READ_EXTERNAL_STORAGE,
            permission.WRITE_EXTERNAL_STORAGE, permission.CAMERA)
        // A form that is not visible yet counts as 0 children, so the wait continues until the
        // form has been built.
        waitUntil("prechat form") { visible<AttributesView>(activity, R.id.attributes_view)?.childCount ?: 0 > 0 }
        val form = activity.findViewById<AttributesView>(R.id.attributes_view)
        // The test expects the first EditText to be the name field and the last to be the question
        // field.
        val inputs = allViews(form).filterIsInstance<EditText>()
        type(inputs.first(), "Пётр")
        type(inputs.last(), "Вот мой счёт")
        // Only the attach button that is shown is used, in case the form holds more than one.
        allViews(form).first { it.id == R.id.attach_button && it.isShown }.performClick()
        waitUntil("menu") { visible<ViewGroup>(activity, R.id.chat_menu_items_list) != null }
        // Index 2 is the document item, as in menuItem.
        activity.findViewById<ViewGroup>(R.id.chat_menu_items_list).getChildAt(2).performClick()
        pump()
        return pickDocument(activity)
    }

    @Test
    fun fileAttachedInThePrechatGoesWithTheQuestion() {
        val activity = openChat().get()
        val bytes = prechatWithDocument(activity)
        activity.findViewById<View>(R.id.submit_prechat).performClick()
        waitUntil("attachment at the server") {
            // The wait stops only when the submitted form has created a conversation that contains
            // an ATTACH event.
            operator.conversations().isNotEmpty() && lastConversation().events.any { it.type == "ATTACH" }
        }
        val event = lastConversation().events.last { it.type == "ATTACH" }
        // The question typed in the form becomes the text of the attachment event.
        assertEquals("Вот мой счёт", event.textView.text)
        assertArrayEquals(bytes, stored(event))
    }

    @Test
    fun prechatFileFailingAfterTheChatIsClosedLeavesItClosed() {
        val chat = openChat()
        prechatWithDocument(chat.get())
        // The server is made unavailable before the submit, so the prechat upload fails only after
        // the activity has already been torn down.
        stub.setUnavailable(true)
        chat.get().findViewById<View>(R.id.submit_prechat).performClick()
        // The test makes no assertions: it passes if the failing upload, arriving within 1500 ms
        // of idle time after destroy, throws nothing.
        chat.pause().stop().destroy()
        idleFor(1500)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoTakenWithOnlyTheCameraPermissionIsSent() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.CAMERA)
        val activity = beginDialog("Вопрос", "Анна")
        // The camera feature and a camera with id "0" are registered, without which the menu
        // reports that the camera cannot be opened.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(activity.applicationContext.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        menuItem(activity, 0)
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The client names the output URI itself, and the test finds the file behind it by its
        // last path segment.
        val uri = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val photo = activity.getExternalFilesDir(null)!!.walk().first { it.name == uri.lastPathSegment }
        val bytes = File("stubs/chatserver/avatars/oleg.png").readBytes()
        // The test writes a real PNG into the file the client prepared, so the upload carries
        // image bytes.
        photo.writeBytes(bytes)
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { photo.inputStream() }
        // The result data is null, as with a real capture to EXTRA_OUTPUT, so the client must read
        // the photo from its own URI.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        waitUntil("photo chip") { shows(activity, photo.name) }
        activity.findViewById<View>(R.id.send).performClick()
        waitUntil("photo at the server") { lastConversation().events.any { it.type == "ATTACH" } }
        assertArrayEquals(bytes, stored(lastConversation().events.last { it.type == "ATTACH" }))
    }

    @Test
    fun documentFromThePickerIsUploadedAndSent() {
        val activity = openDialog()
        menuItem(activity, 2)
        val bytes = pickDocument(activity)
        activity.findViewById<View>(R.id.send).performClick()
        waitUntil("attachment at the server") { lastConversation().events.any { it.type == "ATTACH" } }
        val event = lastConversation().events.last { it.type == "ATTACH" }
        assertArrayEquals(bytes, stored(event))
        waitUntil("file bubble") { shows(activity, "invoice.txt") }
    }

    @Test
    fun documentUploadedWhileTheLocationStartsTheConversationFreesTheInput() {
        // The server is restarted with an empty prechatFields array, so the chat opens straight to
        // the input field with no form.
        restartStub { it.add("prechatFields", JsonArray()) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.READ_EXTERNAL_STORAGE,
            permission.WRITE_EXTERNAL_STORAGE, permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION)
        val activity = openChat().get()
        waitUntil("inline dialog") { visible<EditText>(activity, R.id.input_text)?.isEnabled == true }
        // The input controller is kept so the final wait can read isUploading and isInputBlocked
        // directly.
        val input = ChatClient.get().getChatController()!!.inputController
        val manager = enableLocation(activity, true)
        menuItem(activity, 2)
        pickDocument(activity)
        // the location starts the conversation before the document's upload is answered
        menuItem(activity, 3)
        manager.simulateLocation(locationFix())
        sendUntilUploaded(activity)
        // The sleep uses wall-clock time, not the scheduler clock.
        Thread.sleep(300)
        // The test passes 20000 as the limit for this wait, and it ends only once the location
        // event exists and the input is neither uploading nor blocked.
        waitUntil("location sent, input free", 20000) {
            operator.conversations().isNotEmpty() && lastConversation().events.any { it.location != null } &&
                !input.isUploading && !input.isInputBlocked
        }
    }

    @Test
    fun locationFromTheMenuIsSent() {
        val activity = openDialog()
        val manager = enableLocation(activity, true)
        menuItem(activity, 3)
        manager.simulateLocation(locationFix())
        waitUntil("location at the server") { lastConversation().events.any { it.location != null } }
        val event = lastConversation().events.last { it.location != null }
        // The coordinates from locationFix are sent as a maps link with the q parameter set to
        // latitude,longitude.
        assertEquals("https://maps.google.com/?q=55.75,37.61", event.textView.text)
        waitUntil("location bubble") { shows(activity, "55.75,37.61") }
    }

    @Test
    fun operatorLocationRequestIsAnsweredByTheShareButton() {
        val activity = openDialog()
        val manager = enableLocation(activity, true)
        operator.requestLocation(lastConversation().id, "Где вы находитесь?")
        waitUntil("share button") { shows(activity, "Где вы находитесь?") && shows(activity, "Отправить местоположение") }
        // The share button is found by its text anywhere under the window's decor view.
        find<Button>(activity.window.decorView) { it.text == "Отправить местоположение" }!!.performClick()
        pump()
        manager.simulateLocation(locationFix())
        waitUntil("location at the server") { lastConversation().events.any { it.location != null } }
        // The location answer must be the last event of the conversation, so it follows the
        // operator's request.
        assertEquals("https://maps.google.com/?q=55.75,37.61", lastConversation().events.last().textView.text)
    }

    @Test
    fun attachmentAndLocationMistakesAreReported() {
        val activity = openDialog()
        // The event count is taken first, so the end of the test can check that none of the
        // rejected actions reached the server.
        val events = lastConversation().events.size

        // a file over the server's maximum (10 MB) is not taken
        menuItem(activity, 2)
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(fileUri(activity, "big.bin", ByteArray(10 * 1024 * 1024 + 1))))
        waitUntil("size toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Размер файла не должен превышать") == true }
        assertFalse(shows(activity, "big.bin"))

        // a file that its provider no longer lists is not taken
        val gone = Uri.parse("content://downloads.example/invoice.txt")
        // The cursor has the name and size columns but no rows, so a query for this URI finds
        // nothing.
        shadowOf(activity.contentResolver).setCursor(gone,
            RoboCursor().apply { setColumnNames(listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)) })
        menuItem(activity, 2)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(gone))
        waitUntil("file toast") { ShadowToast.getTextOfLatestToast() == "Не удалось выбрать файл" }

        // no camera on the device
        menuItem(activity, 0)
        // No camera feature was set in this test, so the toast is expected at once, with no wait.
        assertEquals("Не удалось открыть камеру", ShadowToast.getTextOfLatestToast())

        // location off: the dialog offers the system settings
        enableLocation(activity, false)
        menuItem(activity, 3)
        // With location off, the menu shows an AlertDialog, and its positive button must start the
        // system location settings.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pump()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // location on but no provider gives a fix: a toast, and the placeholder goes
        enableLocation(activity, true)
        // The location switch is back on, but both the GPS and network providers are off, so no
        // fix can arrive.
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        menuItem(activity, 3)
        waitUntil("location toast") { ShadowToast.getTextOfLatestToast() == "Не удалось определить местоположение" }
        idleFor(300)
        // The count is the same as at the start: none of the file, camera or location mistakes
        // sent an event.
        assertEquals(events, lastConversation().events.size)
    }

    /**
     * Searches depth-first in pre-order and returns the first view that matches. Because T is
     * erased, the cast succeeds for any view, so a match that reads a member of another class can
     * throw, and runCatching turns that into no match.
     */
    private fun <T : View> find(root: View, match: (T) -> Boolean): T? {
        @Suppress("UNCHECKED_CAST")
        (root as? T)?.takeIf { runCatching { match(it) }.getOrDefault(false) }?.let { return it }
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }
}
