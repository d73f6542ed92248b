/*
 * Configures the React Native host. Developer support follows the build's DEBUG flag, JavaScript
 * starts from the "index" module, and the chat view package is appended to the autolinked
 * packages. For the newer runtime it supplies a TurboModule delegate builder and a JSI package.
 * That package's single UIManager spec builds a Fabric provider, registering core and app
 * components into one factory and wrapping the instance manager's view managers in a registry.
 */
package ru.norlaria.mobilelk.newarchitecture;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.react.fabric.CoreComponentsRegistry;
import com.facebook.react.fabric.FabricJSIModuleProvider;
import com.facebook.react.fabric.ReactNativeConfig;
import com.facebook.react.uimanager.ViewManagerRegistry;

import java.util.ArrayList;
import java.util.List;

import ru.norlaria.mobilelk.BuildConfig;
import ru.norlaria.mobilelk.WeldalixChatViewPackage;
import ru.norlaria.mobilelk.newarchitecture.components.MainComponentsRegistry;
import ru.norlaria.mobilelk.newarchitecture.modules.MainApplicationTurboModuleManagerDelegate;

public class MainApplicationReactNativeHost extends ReactNativeHost {
  public MainApplicationReactNativeHost(Application application) {
    super(application);
  }

  @Override
  public boolean getUseDeveloperSupport() {
    // BuildConfig.DEBUG is false in this release build, so developer support is off.
    return BuildConfig.DEBUG;
  }

  @Override
  protected List<ReactPackage> getPackages() {
      // The packages listed by PackageList, with the packages added by hand appended here.
      @SuppressWarnings("UnnecessaryLocalVariable")
      List<ReactPackage> packages = new PackageList(this).getPackages();
      // The chat view package is added by hand, after every package PackageList supplies.
      packages.add(new WeldalixChatViewPackage());
      return packages;
  }

  @Override
  protected String getJSMainModuleName() {
    // Name of the entry module of the JavaScript bundle.
    return "index";
  }

  @Override
  protected ReactPackageTurboModuleManagerDelegate.Builder getReactPackageTurboModuleManagerDelegateBuilder() {
        return new MainApplicationTurboModuleManagerDelegate.Builder();
  }

  @Override
  protected JSIModulePackage getJSIModulePackage() {
    // Called with the application context and the JavaScript context; only the application context
    // is used here.
    return new JSIModulePackage() {
      @Override
      public List<JSIModuleSpec> getJSIModules(
              final ReactApplicationContext reactApplicationContext,
              final JavaScriptContextHolder jsContext) {
                List<JSIModuleSpec> specs = new ArrayList<>();

                specs.add(new JSIModuleSpec() {
                  @Override
                  public JSIModuleType getJSIModuleType() {
                    return JSIModuleType.UIManager;
                  }
                  @Override
                  public JSIModuleProvider<UIManager> getJSIModuleProvider() {
                    // Core components are registered first, then the app's own, into the same
                    // factory that Fabric receives.
                    final ComponentFactory componentFactory = new ComponentFactory();
                    CoreComponentsRegistry.register(componentFactory);
                    MainComponentsRegistry.register(componentFactory);

                    // Here we get the ReactInstanceManager from ReactNativeHost.
                    final ReactInstanceManager reactInstanceManager = getReactInstanceManager();

                    // Built from the instance manager's view managers, which come from
                    // getPackages, so the Fabric UIManager can use managers such as the chat view
                    // manager.
                    ViewManagerRegistry vmr = new ViewManagerRegistry(
                      reactInstanceManager.getOrCreateViewManagers(reactApplicationContext));

                      // DEFAULT_CONFIG supplies the default runtime settings to the Fabric
                      // provider.
                      return new FabricJSIModuleProvider(
                        reactApplicationContext,
                        componentFactory,
                        ReactNativeConfig.DEFAULT_CONFIG,
                              vmr);
                  }
                });
                // The list holds only the UIManager spec.
                return specs;
      }
    };
  }
}
