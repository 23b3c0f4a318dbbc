package expo.modules.posecamera

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class PoseCameraModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PoseCamera")

    // Reports whether the device has any camera, together with the pose
    // engine name and version.
    AsyncFunction("checkSupport") {
      val ctx = appContext.reactContext
      // With no React context the device counts as unsupported, instead of the call failing.
      val hasCamera = ctx?.packageManager?.hasSystemFeature(
        android.content.pm.PackageManager.FEATURE_CAMERA_ANY
      ) ?: false
      mapOf(
        "supported" to hasCamera,
        "engine" to "mlkit",
        "version" to 2
      )
    }

    // Deletes the view's snapshot cache directory.
    AsyncFunction("clearSnapshots") {
      // Without a React context nothing is deleted, and the promise still resolves with no value.
      appContext.reactContext?.let { ctx ->
        PoseCameraView.cacheDir(ctx).deleteRecursively()
      }
      Unit
    }

    // View manager registration with CSS-prop support and the view's events.
    View(PoseCameraView::class) {
      UseCSSProps()
      Events("onPose", "onStatus")

      // A null value resets each prop to its default: inactive, front camera, 15 fps, rotation 0.
      Prop<Boolean?>("active") { view, active ->
        view.setActive(active ?: false)
      }
      Prop<String?>("facing") { view, facing ->
        view.setFacing(facing ?: "front")
      }
      Prop<Double?>("fps") { view, fps ->
        view.setFps(fps ?: 15.0)
      }
      Prop<Int?>("rotation") { view, rotation ->
        view.setRotation(rotation ?: 0)
      }
    }
  }
}
