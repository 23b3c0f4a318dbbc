// Stand-in for React Native's ReactActivityDelegate: it keeps the main component's name and,
// started from the activity's onCreate, records the component it loads. No JavaScript runs here,
// so back presses are never handled by it.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final String mainComponentName;
  private String loadedComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  /** The component that onCreate loaded, null before. */
  public String getLoadedComponentName() {
    return loadedComponentName;
  }

  public boolean isFabricEnabled() {
    return false;
  }

  public void onCreate(Bundle savedInstanceState) {
    loadApp(getMainComponentName());
  }

  protected void loadApp(String appKey) {
    loadedComponentName = appKey;
  }

  public boolean onBackPressed() {
    return false;
  }
}
