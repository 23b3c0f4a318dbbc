// Stand-in for react-native-health-connect's permission delegate (npm source only): it keeps the
// activity for the library's later permission requests.
package dev.matinzd.healthconnect.permissions

import android.app.Activity

object HealthConnectPermissionDelegate {
  var activity: Activity? = null
    private set

  fun setPermissionDelegate(activity: Activity) {
    this.activity = activity
  }
}
