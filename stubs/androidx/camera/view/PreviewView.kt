// Stand-in for CameraX's PreviewView (androidx.camera.view): the served one needs the Android
// build's merged library resources. A plain view with the preview's surface provider.
package androidx.camera.view

import android.content.Context
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
  enum class ImplementationMode { PERFORMANCE, COMPATIBLE }
  enum class ScaleType { FILL_CENTER, FIT_CENTER }

  var implementationMode = ImplementationMode.PERFORMANCE
  var scaleType = ScaleType.FILL_CENTER
  val surfaceProvider = object : Preview.SurfaceProvider {}
}
