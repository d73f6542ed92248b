/*
 * Builds a resumed FragmentActivity with Robolectric, binds a ReactApplicationContext to it and
 * drives the view manager as the React Native renderer would: createView, then updateProperties,
 * then receiveCommand. The main looper is idled only after the Choreographer is paused, so posted
 * work runs but frame callbacks do not. The result is read back from the activity's support
 * fragment manager, with each fragment's container id printed next to the view's id.
 */
package ru.norlaria.mobilelk;

import android.os.Looper;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData;
import ru.weldalix.chat.chatsdk.fragment.ChatFragment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the JavaScript side's part of the chat screen, and no more: with a FragmentActivity as the
 * current activity of a ReactApplicationContext, it takes the view manager from
 * WeldalixChatViewPackage, creates the view, sets its width and height and sends "create" with the
 * 24 arguments in the order that receiveCommand reads. Then it prints what the command placed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeExample {

    @Test
    public void createChatView() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(activity.getApplication());
        // After this, getCurrentActivity of the context returns this activity, which the
        // ThemedReactContext below also wraps.
        reactContext.onHostResume(activity);

        // The loop does not stop at a match, so the last manager with that name wins; with none,
        // viewManager stays null and createView below fails with a NullPointerException.
        ViewManager<?, ?> viewManager = null;
        for (ViewManager<?, ?> manager : new WeldalixChatViewPackage().createViewManagers(reactContext)) {
            if (manager.getName().equals("WeldalixChatViewManager")) {
                viewManager = manager;
            }
        }
        // createViewManagers returns wildcard types, and only this unchecked cast lets createView
        // return a FrameLayout and updateProperties accept one.
        @SuppressWarnings("unchecked")
        ViewManager<FrameLayout, ?> chatViewManager = (ViewManager<FrameLayout, ?>) viewManager;

        // The same number is the tag given to createView and the first command argument, so the
        // command and the printed id refer to one view.
        int viewId = 11;
        FrameLayout view = chatViewManager.createView(viewId, new ThemedReactContext(reactContext, activity),
                null, null, new JSResponderHandler());
        activity.setContentView(view);
        chatViewManager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("width", 1080, "height", 1920)));

        // setupLayout re-posts its frame callback on every frame, which idle() would run without end.
        ShadowChoreographer.setPaused(true);
        // The list ends with 24 values: the view id, 1, "ivanov", ten ls values, ten region values
        // and "individual", that is 1 + 1 + 1 + 10 + 10 + 1.
        List<Object> args = new ArrayList<>();
        args.add(viewId);
        args.add(1);
        args.add("ivanov");
        for (int i = 1; i <= 10; i++) {
            args.add("ls-" + i);
        }
        for (int i = 1; i <= 10; i++) {
            args.add("region-" + i);
        }
        args.add("individual");
        // getCommandsMap maps the name to an Integer, and String.valueOf turns it into the string
        // id this receiveCommand overload takes; if "create" were absent the text null would be
        // sent.
        chatViewManager.receiveCommand(view, String.valueOf(chatViewManager.getCommandsMap().get("create")),
                JavaOnlyArray.from(args));
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("view " + viewManager.getName() + " id " + view.getId());
        // requireView throws for a fragment without a view, so every listed fragment must have
        // one; the parent's id is the container the fragment was placed in.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            System.out.println("placed " + fragment.getClass().getSimpleName() + " (tag " + fragment.getTag()
                    + ") in view " + ((android.view.View) fragment.requireView().getParent()).getId());
            if (fragment instanceof ChatFragment) {
                Config config = fragment.requireArguments().getParcelable("CONFIG_EXTRA");
                AuthData authData = fragment.requireArguments().getParcelable("AUTH_DATA_EXTRA");
                System.out.println("  config: " + new Gson().toJson(config));
                System.out.println("  authData: " + new Gson().toJson(authData));
            }
        }
    }
}
