// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the app's New Architecture flags.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  public static boolean fabricEnabled = true;

  private DefaultNewArchitectureEntryPoint() {}
}
