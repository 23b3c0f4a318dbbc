// Stand-in for ARCore's ArCoreApk: answers from the device's state, whether it has a camera and
// whether the AR services app is installed (per the PackageManager).
package com.google.ar.core

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException

class ArCoreApk private constructor() {
  enum class Availability(val isSupported: Boolean) {
    UNSUPPORTED_DEVICE_NOT_CAPABLE(false),
    SUPPORTED_NOT_INSTALLED(true),
    SUPPORTED_APK_TOO_OLD(true),
    SUPPORTED_INSTALLED(true)
  }

  enum class InstallStatus { INSTALLED, INSTALL_REQUESTED }

  /** Set once an install was requested; a later request without the install means the user declined. */
  internal var installRequested = false

  fun checkAvailabilityAsync(context: Context, callback: (Availability) -> Unit) {
    callback(
      when {
        !context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) -> Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE
        isInstalled(context) -> Availability.SUPPORTED_INSTALLED
        else -> Availability.SUPPORTED_NOT_INSTALLED
      }
    )
  }

  fun requestInstall(activity: Activity, userRequestedInstall: Boolean): InstallStatus {
    if (isInstalled(activity)) return InstallStatus.INSTALLED
    if (installRequested) throw UnavailableUserDeclinedInstallationException()
    installRequested = true
    return InstallStatus.INSTALL_REQUESTED
  }

  private fun isInstalled(context: Context) = try {
    context.packageManager.getPackageInfo(AR_SERVICES_PACKAGE, 0)
    true
  } catch (_: PackageManager.NameNotFoundException) {
    false
  }

  companion object {
    const val AR_SERVICES_PACKAGE = "com.google.ar.core"
    private val instance = ArCoreApk()

    @JvmStatic fun getInstance() = instance
  }
}
