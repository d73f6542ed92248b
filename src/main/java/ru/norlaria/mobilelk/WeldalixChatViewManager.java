/*
 * Exposes a native FrameLayout to React Native and, on a "create" command, fills a child of it
 * with a ChatFragment from the chat SDK. JavaScript first sets width and height through the style
 * props, which are stored in manager-wide fields. It then sends command 1 with a view id, a chat
 * id, a user name and 21 further strings. receiveCommand unpacks these and hands them to
 * createFragment, which starts a per-frame layout loop on the target view, builds AuthData and
 * Config, and commits a fragment transaction into that view. onDropViewInstance stops the loop
 * once React Native drops the view.
 */
package ru.norlaria.mobilelk;

import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactPropGroup;

import java.util.HashMap;
import java.util.Map;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData;
import ru.weldalix.chat.chatsdk.fragment.ChatFragment;

public class WeldalixChatViewManager extends ViewGroupManager<FrameLayout> {
  public static final String REACT_CLASS = "WeldalixChatViewManager";
  /**
   * Held so createFragment can read string resources and the current activity.
   */
  ReactApplicationContext reactContext;

  public WeldalixChatViewManager(ReactApplicationContext context) {
    reactContext = context;
  }

  /**
   * Written by setStyle and read by manuallyLayoutChildren. There is one pair per manager rather
   * than per view, so every view's layout loop uses the latest width and height set on any view.
   */
  private int propWidth;
  private int propHeight;
  /** The frame callback that setupLayout runs for each view, until the view is dropped. */
  private final Map<View, Choreographer.FrameCallback> frameCallbacks = new HashMap<>();

  @NonNull
  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @NonNull
  @Override
  public FrameLayout createViewInstance(@NonNull ThemedReactContext reactContext) {
    return new FrameLayout(reactContext);
  }

  @Override
  public void onDropViewInstance(@NonNull FrameLayout view) {
    super.onDropViewInstance(view);
    // Removing the map entry and the pending callback ends the reposting loop, so a dropped view
    // is no longer measured and laid out each frame.
    Choreographer.FrameCallback callback = frameCallbacks.remove(view);
    if (callback != null) {
      Choreographer.getInstance().removeFrameCallback(callback);
    }
  }

  /**
   * getCommandsMap publishes this value under "create". receiveCommand parses the command id
   * string back to an int and matches it here.
   */
  public final int COMMAND_CREATE = 1;

  @Nullable
  @Override
  public Map<String, Integer> getCommandsMap() {
    return MapBuilder.of(
      "create",
      COMMAND_CREATE);
  }

  @ReactPropGroup(names = {"width", "height"}, customType = "Style")
  public void setStyle(FrameLayout view, int index, Integer value) {
    // The index follows the order of names in the annotation: 0 is width and 1 is height. The
    // boxed value is unboxed into the int field.
    if (index == 0) {
      propWidth = value;
    }

    if (index == 1) {
      propHeight = value;
    }
  }

  @Override
  public void receiveCommand(
    @NonNull FrameLayout root,
    String commandId,
    @Nullable ReadableArray args) {
    super.receiveCommand(root, commandId, args);

    // Argument layout: 0 is the view id, 1 the chat id (read as an int and widened to long), 2 the
    // user name, 3 to 12 ma_ls through ma_ls10, 13 to 22 ma_region through ma_region10, and 23
    // ma_client_type. All are read before the command id is checked.
    int viewId = args.getInt(0);
    long chatId = args.getInt(1);
    String username = args.getString(2);
    String ma_ls = args.getString(3);
    String ma_ls2 = args.getString(4);
    String ma_ls3 = args.getString(5);
    String ma_ls4 = args.getString(6);
    String ma_ls5 = args.getString(7);
    String ma_ls6 = args.getString(8);
    String ma_ls7 = args.getString(9);
    String ma_ls8 = args.getString(10);
    String ma_ls9 = args.getString(11);
    String ma_ls10 = args.getString(12);
    String ma_region = args.getString(13);
    String ma_region2 = args.getString(14);
    String ma_region3 = args.getString(15);
    String ma_region4 = args.getString(16);
    String ma_region5 = args.getString(17);
    String ma_region6 = args.getString(18);
    String ma_region7 = args.getString(19);
    String ma_region8 = args.getString(20);
    String ma_region9 = args.getString(21);
    String ma_region10 = args.getString(22);
    String ma_client_type = args.getString(23);

    // Integer.parseInt throws NumberFormatException for a non-numeric id. A numeric id other than
    // COMMAND_CREATE matches no case and does nothing.
    int commandIdInt = Integer.parseInt(commandId);

    switch (commandIdInt) {
      case COMMAND_CREATE:
        createFragment(root, viewId, chatId, username, ma_ls, ma_ls2, ma_ls3, ma_ls4, ma_ls5, ma_ls6, ma_ls7, ma_ls8, ma_ls9, ma_ls10, ma_region, ma_region2, ma_region3, ma_region4, ma_region5, ma_region6, ma_region7, ma_region8, ma_region9, ma_region10, ma_client_type);
        break;
    }
  }

  /**
   * Replace your React Native view with a custom fragment
   */
  public void createFragment(
    FrameLayout root,
    int viewId,
    long chatId,
    String username,
    String ma_ls,
    String ma_ls2,
    String ma_ls3,
    String ma_ls4,
    String ma_ls5,
    String ma_ls6,
    String ma_ls7,
    String ma_ls8,
    String ma_ls9,
    String ma_ls10,
    String ma_region,
    String ma_region2,
    String ma_region3,
    String ma_region4,
    String ma_region5,
    String ma_region6,
    String ma_region7,
    String ma_region8,
    String ma_region9,
    String ma_region10,
    String ma_client_type
  ) {
    // findViewById searches root and its descendants. The layout loop starts before the fragment
    // is attached, so the container already has the prop size when the fragment's views arrive.
    ViewGroup parentView = root.findViewById(viewId);
    setupLayout(parentView);

    // Each string is stored under the same name it had as an argument. A fixed "channel" entry
    // with the value "mobile_app" is added last.
    AuthData authData = new AuthData(username);
    authData.put("ma_ls", ma_ls);
    authData.put("ma_ls2", ma_ls2);
    authData.put("ma_ls3", ma_ls3);
    authData.put("ma_ls4", ma_ls4);
    authData.put("ma_ls5", ma_ls5);
    authData.put("ma_ls6", ma_ls6);
    authData.put("ma_ls7", ma_ls7);
    authData.put("ma_ls8", ma_ls8);
    authData.put("ma_ls9", ma_ls9);
    authData.put("ma_ls10", ma_ls10);
    authData.put("ma_region", ma_region);
    authData.put("ma_region2", ma_region2);
    authData.put("ma_region3", ma_region3);
    authData.put("ma_region4", ma_region4);
    authData.put("ma_region5", ma_region5);
    authData.put("ma_region6", ma_region6);
    authData.put("ma_region7", ma_region7);
    authData.put("ma_region8", ma_region8);
    authData.put("ma_region9", ma_region9);
    authData.put("ma_region10", ma_region10);
    authData.put("ma_client_type", ma_client_type);
    authData.put("channel", "mobile_app");

    // The API and WebSocket hosts come from string resources, paired with the chat id from the
    // command.
    Config config = new Config(reactContext.getString(R.string.nchat_api_host), reactContext.getString(R.string.nchat_ws_host), chatId);

    FragmentActivity activity = (FragmentActivity) reactContext.getCurrentActivity();
    ChatFragment nccChatFragment = ChatFragment.newInstance(authData, config, null, null);
    // replace puts the fragment into the container with id viewId and tags it with that id as a
    // string, so a later create for the same id swaps out the earlier fragment. commit schedules
    // the transaction rather than running it at once.
    activity.getSupportFragmentManager().beginTransaction().replace(viewId, nccChatFragment, String.valueOf(viewId)).commit();
  }

  public void setupLayout(View view) {
    // The callback reposts itself, so it runs on every frame until onDropViewInstance removes it; a
    // new create for the same view replaces it.
    Choreographer.FrameCallback callback = new Choreographer.FrameCallback() {
      @Override
      public void doFrame(long frameTimeNanos) {
        // Measure and layout are forced first; dispatching a global layout afterwards tells the
        // view's tree observers that the sizes changed.
        manuallyLayoutChildren(view);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        Choreographer.getInstance().postFrameCallback(this);
      }
    };
    // put returns any callback already stored for this view. Cancelling it keeps a single loop per
    // view.
    Choreographer.FrameCallback old = frameCallbacks.put(view, callback);
    if (old != null) {
      Choreographer.getInstance().removeFrameCallback(old);
    }
    Choreographer.getInstance().postFrameCallback(callback);
  }

  public void manuallyLayoutChildren(View view) {
    // propWidth and propHeight coming from react-native props
    int width = propWidth;
    int height = propHeight;

    // EXACTLY specs impose the size whatever the children ask for. For example, width 300 and
    // height 500 give a 300×500 measure and a layout from (0,0) to (300,500). If no style prop was
    // set, both are 0 and the view gets no size.
    view.measure(
      View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

    view.layout(0, 0, width, height);
  }
}
