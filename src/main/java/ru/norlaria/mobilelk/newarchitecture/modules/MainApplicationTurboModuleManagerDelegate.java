package ru.norlaria.mobilelk.newarchitecture.modules;

import com.facebook.jni.HybridData;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.util.List;

/**
 * Class responsible to load Java counterparts of C++ TurboModules. This class has native methods
 * and needs a corresponding C++ implementation to work correctly.
 */
public class MainApplicationTurboModuleManagerDelegate extends ReactPackageTurboModuleManagerDelegate {
  /**
   * Static and volatile so the library is loaded once per process across all delegate instances.
   */
  private static volatile boolean sIsSoLibraryLoaded;

  protected MainApplicationTurboModuleManagerDelegate(ReactApplicationContext reactApplicationContext, List<ReactPackage> packages) {
    super(reactApplicationContext, packages);
  }

  @Override
  protected native HybridData initHybrid();

  native boolean canCreateTurboModule(String moduleName);

  /**
   * Builds this subclass so the native initHybrid and canCreateTurboModule above are the ones
   * used.
   */
  public static class Builder extends ReactPackageTurboModuleManagerDelegate.Builder {
    @Override
    protected MainApplicationTurboModuleManagerDelegate build(ReactApplicationContext context, List<ReactPackage> packages) {
      return new MainApplicationTurboModuleManagerDelegate(context, packages);
    }
  }

  @Override
  protected synchronized void maybeLoadOtherSoLibraries() {
    // Loads the application's native modules only once.
    if (!sIsSoLibraryLoaded) {
      SoLoader.loadLibrary("rndiffapp_appmodules");
      // Set only after loadLibrary returns, so a failed load throws and leaves the flag false for
      // a later attempt.
      sIsSoLibraryLoaded = true;
    }
  }
}
