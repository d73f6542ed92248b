package ru.norlaria.mobilelk;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
  /**
   * The name under which the JavaScript side registers its root component.
   */
  @Override
  protected String getMainComponentName() {
    return "mobilelk";
  }
}
