// Stand-in for Expo's ReactActivityDelegateWrapper (expo-modules-core is npm source that only
// Gradle builds against React Native). It wraps React Native's delegate, forwards to it, and
// starts the Expo module host with the app's module list when the activity is created.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext

class ReactActivityDelegateWrapper(
  private val activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, null) {

  /** The module host; its activity is set once the activity is created. */
  val appContext = AppContext(ExpoModulesPackageList.getModulesList())

  override fun onCreate(savedInstanceState: Bundle?) {
    appContext.currentActivity = activity
    delegate.onCreate(savedInstanceState)
  }

  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}
