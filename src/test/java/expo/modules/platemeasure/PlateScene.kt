package expo.modules.platemeasure

import android.os.SystemClock
import android.view.MotionEvent
import com.google.ar.core.ArDevice
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.selladex.app.host
import com.selladex.app.idleUntil
import com.selladex.app.startApp
import expo.modules.kotlin.AppContext
import org.robolectric.util.ReflectionHelpers

/**
 * A camera [height] m above a tracked table (y = 0), looking straight down; 640 x 480 image and
 * view, so a table point (x, 0, z) shows at (320 + f x / height, 240 + f z / height).
 */
class PlateScene(val height: Float = 0.4f, val f: Float = 500f, depth: Boolean = false) {
  val events = ArrayList<Pair<String, Map<String, Any?>>>()
  val host: AppContext
  val view: PlateMeasureView

  init {
    ArDevice.reset()
    ArDevice.cameraPose = Pose(floatArrayOf(0f, height, 0f), floatArrayOf(-0.70710677f, 0f, 0f, 0.70710677f))
    ArDevice.focalLength = floatArrayOf(f, f)
    ArDevice.depthSupported = depth
    ArDevice.planes.add(Plane(0f, 0f, 0f, 2f, 2f))
    host = startApp().host
    view = host.createView("PlateMeasure") { name, event -> events.add(name to event) } as PlateMeasureView
    view.onSurfaceCreated(null, null)
    view.onSurfaceChanged(null, 640, 480)
    idleUntil(100) { false }
  }

  /** One frame drawn by the GL thread, then the main thread's posts. */
  fun draw() {
    view.onDrawFrame(null)
    idleUntil(100) { false }
  }

  fun pixelOf(x: Float, z: Float) = floatArrayOf(320 + f * x / height, 240 + f * z / height)

  fun tap(x: Float, y: Float, upX: Float = x) {
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, upX, y, 0))
    draw()
  }

  fun of(name: String) = events.filter { it.first == name }.map { it.second }

  val overlay: MarkerOverlay get() = view.getChildAt(1) as MarkerOverlay

  fun <T> overlayField(name: String): T = ReflectionHelpers.getField(overlay, name)
}
