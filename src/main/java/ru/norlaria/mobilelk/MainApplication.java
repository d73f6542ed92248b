/*
 * Keeps one React Native host for the application's lifetime, built with the application itself,
 * and returns that same instance on each request.
 */
package ru.norlaria.mobilelk;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;

import ru.norlaria.mobilelk.newarchitecture.MainApplicationReactNativeHost;

public class MainApplication extends Application implements ReactApplication {
  private final ReactNativeHost mReactNativeHost = new MainApplicationReactNativeHost(this);

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
