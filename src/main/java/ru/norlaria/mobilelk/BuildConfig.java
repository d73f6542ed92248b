package ru.norlaria.mobilelk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.norlaria.mobilelk";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.0.7";
    public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final int VERSION_CODE = 574;
}
