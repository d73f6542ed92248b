/*
 * Robolectric tests for the React Native side of the app. The first drives WeldalixChatViewManager
 * as the bridge would: it creates and sizes a view and sends the "create" command twice. It then
 * checks that one ChatFragment sits in the view with the config and authorize data built from the
 * arguments, and that a dropped view is not laid out again. The second reads the app host's
 * package list by reflection and checks that the chat package is in it.
 */
package ru.norlaria.mobilelk

import android.os.Looper
import android.widget.FrameLayout
import java.time.Duration
import androidx.fragment.app.FragmentActivity
import com.facebook.react.ReactApplication
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import ru.weldalix.chat.chatsdk.ChatClient
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData
import ru.weldalix.chat.chatsdk.fragment.ChatFragment

/** The chat as a React Native view, and the app's host that registers it. */
@RunWith(RobolectricTestRunner::class)
class ReactNativeJobsTest {

    @After
    fun killEngine() {
        // ChatClient outlives each test, so the engine it started is stopped here.
        ChatClient.get().kill(true)
    }

    @Test
    fun createCommandPutsOneChatFragmentWithTheUsersValuesIntoTheView() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val react = ReactApplicationContext(activity.application)
        // Makes the activity the context's current one, as a resumed host app would.
        react.onHostResume(activity)
        // single() also checks that the package gives exactly one view manager.
        val manager = WeldalixChatViewPackage().createViewManagers(react).single() as WeldalixChatViewManager
        val view = manager.createView(7, ThemedReactContext(react, activity), null, null, JSResponderHandler())
        activity.setContentView(view)
        manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("width", 320, "height", 480)))
        // setupLayout re-posts its frame callback on every frame, which idle() would run without end.
        ShadowChoreographer.setPaused(true)
        // Tag 7 matches the created view, 42 becomes the showcase id and the third is the
        // username, followed by ten ls values, ten region values and a client type: 24 arguments.
        val args = listOf(7, 42, "anna") + (1..10).map { "ls$it" } + (1..10).map { "region$it" } + "person"
        // Sent twice so the single() below proves that a second create adds no second fragment;
        // the looper runs after each to commit it.
        repeat(2) {
            manager.receiveCommand(view, manager.commandsMap!!["create"].toString(), JavaOnlyArray.from(args))
            shadowOf(Looper.getMainLooper()).idle()
        }

        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single()
        assertSame(view, fragment.requireView().parent)
        assertEquals(42L, fragment.requireArguments().getParcelable<Config>("CONFIG_EXTRA")!!.showcaseId)
        // The authorize body that the chat sends for this user.
        val auth = Gson().toJsonTree(fragment.requireArguments().getParcelable<AuthData>("AUTH_DATA_EXTRA")).asJsonObject
        assertEquals("anna", auth["username"].asString)
        val attributes = auth["attributes"].asJsonObject
        // ls1 and region1 go under the unsuffixed keys ma_ls and ma_region, later ones keep their
        // number, and channel is set to mobile_app without being passed.
        assertEquals(listOf("ls1", "ls10", "region1", "region10", "person", "mobile_app"),
            listOf("ma_ls", "ma_ls10", "ma_region", "ma_region10", "ma_client_type", "channel").map { attributes[it].asString })
        // 22 = 10 ls + 10 region + client type + channel.
        assertEquals(22, attributes.size())

        // A dropped view is laid out no more, after one create or two
        val dropped = FrameLayout(activity)
        var layouts = 0
        dropped.viewTreeObserver.addOnGlobalLayoutListener { layouts++ }
        repeat(2) { manager.setupLayout(dropped) }
        manager.onDropViewInstance(dropped)
        // 200 ms of looper time spans many frames; layouts counts the view's global layout passes
        // and must stay 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(0, layouts)
    }

    @Test
    fun appHostRegistersTheChatViewPackage() {
        val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost
        // getPackages is not public, so it is made accessible.
        val getPackages = host.javaClass.getDeclaredMethod("getPackages").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val packages = getPackages.invoke(host) as List<ReactPackage>
        // MainReactPackage must stay first, ahead of the chat package.
        assertTrue(packages.first() is MainReactPackage)
        val chat = packages.filterIsInstance<WeldalixChatViewPackage>().single()
        val react = ReactApplicationContext(RuntimeEnvironment.getApplication())
        assertEquals(listOf(WeldalixChatViewManager.REACT_CLASS), chat.createViewManagers(react).map { it.name })
    }
}
