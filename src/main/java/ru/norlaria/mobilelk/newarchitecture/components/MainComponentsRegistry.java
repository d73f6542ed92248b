/*
 * Loads the fabricjni native library when the class is first initialized. register then builds an
 * instance whose constructor passes the ComponentFactory to the native initHybrid and keeps the
 * returned HybridData.
 */
package ru.norlaria.mobilelk.newarchitecture.components;

import com.facebook.jni.HybridData;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.soloader.SoLoader;

/**
 * Registers Fabric components through the native part loaded from "fabricjni".
 */
public class MainComponentsRegistry {
  static {
    SoLoader.loadLibrary("fabricjni");
  }

  private final HybridData mHybridData;

  private native HybridData initHybrid(ComponentFactory componentFactory);

  private MainComponentsRegistry(ComponentFactory componentFactory) {
    mHybridData = initHybrid(componentFactory);
  }

  public static MainComponentsRegistry register(ComponentFactory componentFactory) {
    return new MainComponentsRegistry(componentFactory);
  }
}
