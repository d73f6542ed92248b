/*
 * Registers WeldalixChatViewManager, built on the context it is handed, as this package's only
 * view manager.
 */
package ru.norlaria.mobilelk;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WeldalixChatViewPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
    // No native modules: the package contributes only the view manager.
    return new ArrayList<>();
  }

  @Override
  public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
    return Arrays.<ViewManager>asList(
      new WeldalixChatViewManager(reactContext)
    );
  }
}
