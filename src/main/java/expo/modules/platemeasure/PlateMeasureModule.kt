package expo.modules.platemeasure

import android.os.Handler
import android.os.Looper
import com.google.ar.core.ArCoreApk
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PlateMeasureModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PlateMeasure")

    // Reports ARCore availability on this device. Any failure during the check is reported as
    // unsupported rather than rejecting the promise.
    AsyncFunction("checkSupport") { promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        // Same keys as the success result, so JS always gets one shape. "lidar" is false on every
        // Android path.
        promise.resolve(mapOf("supported" to false, "needsInstall" to false, "lidar" to false))
        return@AsyncFunction
      }

      try {
        ArCoreApk.getInstance().checkAvailabilityAsync(context) { availability: ArCoreApk.Availability ->
          val supported = availability.isSupported
          // Device could support ARCore but need a Play-services-for-AR install/update first.
          val needsInstall = availability == ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED ||
            availability == ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD
          promise.resolve(
            mapOf("supported" to supported, "needsInstall" to needsInstall, "lidar" to false)
          )
        }
      } catch (e: Exception) {
        promise.resolve(mapOf("supported" to false, "needsInstall" to false, "lidar" to false))
      }
    }

    // Triggers the ARCore install / update prompt on the main thread. If no activity is attached
    // we resolve "declined" instead of leaving the promise pending.
    AsyncFunction("requestInstall") { promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.resolve("declined")
        return@AsyncFunction
      }

      // Every branch inside the posted block resolves, so the promise is never left pending.
      Handler(Looper.getMainLooper()).post {
        try {
          // With the second argument true, the install prompt is shown if needed. INSTALLED means
          // ARCore is ready now. Any other status maps to "requested": the install flow has
          // started and the app should check again once the activity resumes.
          val status = ArCoreApk.getInstance().requestInstall(activity, true)
          promise.resolve(if (status == ArCoreApk.InstallStatus.INSTALLED) "installed" else "requested")
        } catch (e: UnavailableUserDeclinedInstallationException) {
          promise.resolve("declined")
        } catch (e: Exception) {
          promise.resolve("declined")
        }
      }
    }

    View(PlateMeasureView::class) {
      Events("onTracking", "onMeasure", "onDish")

      // A missing label falls back to the default text ("cm" / "depth").
      Prop("unitLabel") { view: PlateMeasureView, label: String? ->
        view.setUnitLabel(label ?: "cm")
      }
      Prop("depthLabel") { view: PlateMeasureView, label: String? ->
        view.depthLabel = label ?: "depth"
      }

      // The view receives the promise and is responsible for settling it.
      AsyncFunction("capture") { view: PlateMeasureView, promise: Promise -> view.capture(promise) }
      AsyncFunction("undo") { view: PlateMeasureView -> view.undo() }
      AsyncFunction("reset") { view: PlateMeasureView -> view.reset() }
      AsyncFunction("resetDish") { view: PlateMeasureView -> view.resetDish() }
    }
  }
}
