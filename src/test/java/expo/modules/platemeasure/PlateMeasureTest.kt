/*
 * Tests of the PlateMeasure module, with ArDevice setting what the AR session reports and
 * PlateScene giving a camera looking straight down at a table. One group follows support and
 * install answers as camera features and the AR services package change. Others cover the session
 * across view detach and reattach, how tracking failures map to states, and two-tap diameter
 * measurement with undo and reset. The rest cover depth hits against plane hits, the grid's
 * spacing and height limits, and what capture returns and writes.
 */
package expo.modules.platemeasure

import com.google.ar.core.ArCoreApk
import com.google.ar.core.ArDevice
import com.google.ar.core.Plane
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.view.ViewGroup
import com.selladex.app.idleUntil
import com.selladex.app.settled
import com.selladex.app.startApp
import com.selladex.app.host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class PlateMeasureTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test fun checkSupportAndRequestInstallFollowTheDevice() {
    // ArDevice keeps static state, so it is reset before the app starts to drop what earlier tests
    // set.
    ArDevice.reset()
    val host = startApp().host
    val pm = shadowOf(app.packageManager)
    fun support() = host.call("PlateMeasure", "checkSupport").settled()
    fun install() = host.call("PlateMeasure", "requestInstall").settled()

    pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
    // Without any camera the device is unsupported and no install is asked for.
    assertEquals(mapOf("supported" to false, "needsInstall" to false, "lidar" to false), support())
    pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    // With a camera but no AR services package, an install is needed. The first requestInstall
    // answers "requested" and the second answers "declined".
    assertEquals(mapOf("supported" to true, "needsInstall" to true, "lidar" to false), support())
    assertEquals("requested", install())
    assertEquals("declined", install())
    // Once the AR services package is installed, needsInstall turns false and requestInstall
    // answers "installed".
    pm.installPackage(PackageInfo().apply { packageName = ArCoreApk.AR_SERVICES_PACKAGE })
    assertEquals(mapOf("supported" to true, "needsInstall" to false, "lidar" to false), support())
    assertEquals("installed", install())

    // With no current activity, requestInstall answers "declined".
    host.currentActivity = null
    assertEquals("declined", install())
  }

  @Test fun sessionReportsTrackingAndDetachClosesIt() {
    val scene = PlateScene()
    scene.draw()
    // The first frame reports initializing and then normal with a plane found.
    assertEquals(
      listOf(mapOf("state" to "initializing", "planeFound" to false, "method" to "plane"), mapOf("state" to "normal", "planeFound" to true, "method" to "plane")),
      scene.of("onTracking")
    )
    // Removing the view from its parent has to close the session and make capture fail at once
    // with E_CAPTURE.
    val parent = scene.view.parent as ViewGroup
    parent.removeView(scene.view)
    assertEquals(0, ArDevice.openSessions.get())
    val capture = scene.host.callView("PlateMeasure", scene.view, "capture")
    assertTrue(capture.isRejected)
    assertEquals("E_CAPTURE", capture.code)

    // Reattaching reopens exactly one session. Capture settles after the next frame, and tracking
    // starts again at initializing.
    parent.addView(scene.view)
    val again = scene.host.callView("PlateMeasure", scene.view, "capture")
    scene.draw()
    assertTrue(again.settled() is Map<*, *>)
    assertEquals("initializing", scene.of("onTracking").last()["state"])
    assertEquals(1, ArDevice.openSessions.get())
  }

  @Test fun trackingStateFollowsTheFailureReason() {
    val scene = PlateScene(depth = true)
    // With depth support the first tracking event already names the depth method.
    assertEquals("depth", scene.of("onTracking")[0]["method"])
    fun stateAfter(state: TrackingState, reason: TrackingFailureReason): Any? {
      ArDevice.trackingState = state
      ArDevice.trackingFailureReason = reason
      scene.draw()
      return scene.of("onTracking").last()["state"]
    }
    // INSUFFICIENT_LIGHT maps to limited, BAD_STATE to initializing, STOPPED to unavailable and
    // TRACKING to normal.
    assertEquals("limited", stateAfter(TrackingState.PAUSED, TrackingFailureReason.INSUFFICIENT_LIGHT))
    assertEquals("initializing", stateAfter(TrackingState.PAUSED, TrackingFailureReason.BAD_STATE))
    assertEquals("unavailable", stateAfter(TrackingState.STOPPED, TrackingFailureReason.NONE))
    assertEquals("normal", stateAfter(TrackingState.TRACKING, TrackingFailureReason.NONE))
  }

  @Test fun twoTapsMeasureTheDiameter() {
    val scene = PlateScene()
    // Both labels are set before the first frame and checked later on the overlay and on the view.
    scene.host.setProp("PlateMeasure", scene.view, "unitLabel", "in")
    scene.host.setProp("PlateMeasure", scene.view, "depthLabel", "tiefe")
    scene.draw()
    // Points ±12 cm from the centre land at 320 ∓ 500 × 0.12 / 0.4, that is x = 170 and x = 470 on
    // row 240.
    val a = scene.pixelOf(-0.12f, 0f); val b = scene.pixelOf(0.12f, 0f)
    // A tap far outside the view gives a miss event with a count of 0.
    scene.tap(-5000f, 240f)
    // This tap drifts 100 px before release. Only three onMeasure events arrive, so neither this
    // drag nor the fifth tap, made with two points already set, adds one.
    scene.tap(200f, 240f, upX = 300f)
    scene.tap(a[0], a[1])
    scene.tap(b[0], b[1])
    scene.tap(320f, 100f)
    val measures = scene.of("onMeasure")
    assertEquals(listOf(0, 1, 2), measures.map { it["count"] })
    assertEquals(listOf(true, false, false), measures.map { it["miss"] })
    // Two points 24 cm apart on the table give exactly 24.0.
    assertEquals(24.0, measures[2]["diameterCm"])

    val points = scene.overlayField<List<FloatArray>>("points")
    // The overlay keeps each point at its tap pixel, within half a pixel.
    assertEquals(a[0], points[0][0], 0.5f); assertEquals(a[1], points[0][1], 0.5f)
    assertEquals(b[0], points[1][0], 0.5f); assertEquals(b[1], points[1][1], 0.5f)
    assertEquals(24.0, scene.overlayField<Double>("diameter"), 0.0)
    assertEquals("in", scene.overlay.unitLabel)
    assertEquals("tiefe", scene.view.depthLabel)

    scene.host.callView("PlateMeasure", scene.view, "undo").settled()
    // Running the main looper for 100 ms lets the posted update reach the events before the count
    // is read.
    idleUntil(100) { false }
    assertEquals(1, scene.of("onMeasure").last()["count"])
    scene.host.callView("PlateMeasure", scene.view, "reset").settled()
    idleUntil(100) { false }
    assertEquals(0, scene.of("onMeasure").last()["count"])
    assertTrue(scene.overlayField<List<FloatArray>>("points").isEmpty())
  }

  @Test fun depthHitIsReplacedByAPlaneHitMoreThan15cmAway() {
    fun measureOverBox(boxHeight: Float): Any? {
      val scene = PlateScene(depth = true)
      // An untracked box top under the second tap: depth sees it, plane hits only the table.
      val x = 0.12f * (scene.height - boxHeight) / scene.height
      // The box plane is PAUSED, so only the depth hit sees it.
      ArDevice.planes.add(Plane(x, boxHeight, 0f, 0.1f, 0.1f, TrackingState.PAUSED))
      scene.draw()
      val a = scene.pixelOf(-0.12f, 0f); val b = scene.pixelOf(0.12f, 0f)
      scene.tap(a[0], a[1]); scene.tap(b[0], b[1])
      return scene.of("onMeasure").last()["diameterCm"]
    }
    // A 20 cm box puts the depth hit more than 15 cm from the plane hit, so the plane hit is used
    // and the result is 24.
    assertEquals(24.0, measureOverBox(0.2f))
    // At 5 cm the depth hit is kept. The second point sits at (10.5 cm, 5 cm up), and its
    // straight-line distance from (−12, 0) is about 23.05.
    assertEquals(23.0, measureOverBox(0.05f))
  }

  @Test fun gridOnceThePlaneIsFoundWithinHeightBounds() {
    val scene = PlateScene()
    // No grid exists before the first frame has found the plane.
    assertTrue(scene.overlayField<List<FloatArray>>("grid").isEmpty())
    scene.draw()
    val lines = scene.overlayField<List<FloatArray>>("grid")
    // The view covers 49 x 37 cm of the table lifted 1.5 cm: 9 + 7 lines at 5 cm steps.
    assertEquals(9 + 7, lines.size)
    // Neighbouring lines lie 5 cm apart on the table lifted 1.5 cm: 500 * 0.05 / 0.385 px.
    val xs = lines.filter { it[0] == it[2] }.map { it[0] }.sorted()
    // The spacing is 500 × 0.05 / 0.385 ≈ 64.9 px.
    assertEquals(500 * 0.05f / 0.385f, xs[1] - xs[0], 0.05f)

    // At 9 cm and at 2.6 m above the table no grid is drawn, while at 2.4 m one is.
    assertTrue(PlateScene(height = 0.09f, f = 100f).apply { draw() }.overlayField<List<FloatArray>>("grid").isEmpty())
    assertTrue(PlateScene(height = 2.6f, f = 5000f).apply { draw() }.overlayField<List<FloatArray>>("grid").isEmpty())
    assertFalse(PlateScene(height = 2.4f, f = 5000f).apply { draw() }.overlayField<List<FloatArray>>("grid").isEmpty())
  }

  @Test fun captureWritesTheFrameWithPointsAndGrid() {
    val scene = PlateScene()
    scene.draw()
    val a = scene.pixelOf(-0.12f, 0f); val b = scene.pixelOf(0.12f, 0f)
    scene.tap(a[0], a[1]); scene.tap(b[0], b[1])
    val first = scene.host.callView("PlateMeasure", scene.view, "capture")
    val second = scene.host.callView("PlateMeasure", scene.view, "capture")
    // The first of two captures made back to back is rejected with E_CAPTURE, and only the second
    // settles after the next frame.
    assertEquals("E_CAPTURE", first.code)
    scene.draw()
    val result = second.settled() as Map<*, *>
    val file = File(URI(result["uri"] as String))
    assertTrue(file.exists() && file.parentFile == app.cacheDir)
    // FF D8 are the opening bytes of a JPEG file.
    assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), file.readBytes().take(2))
    assertEquals(640, result["width"]); assertEquals(480, result["height"])
    assertEquals("plane", result["method"])
    assertEquals(24.0, result["diameterCm"])
    val points = result["points"] as List<*>
    // Points are given as fractions of the image: the second tap's row 240 of 480 gives 0.5.
    assertEquals(a[0] / 640.0, (points[0] as Map<*, *>)["x"] as Double, 0.001)
    assertEquals(0.5, (points[1] as Map<*, *>)["y"] as Double, 0.001)
    val grid = result["grid"] as Map<*, *>
    // cameraCm is the scene's 0.4 m height, and liftCm is the 1.5 cm the grid is raised.
    assertEquals(5.0, grid["stepCm"]); assertEquals(40.0, grid["cameraCm"]); assertEquals(1.5, grid["liftCm"])
    // 640 / 500 × 38.5 cm ≈ 49.3 cm across the image.
    assertEquals(49.3, grid["cmPerWidth"] as Double, 0.05)
    assertEquals(16, (grid["lines"] as List<*>).size)
    // No plate was detected in this scene, so capture returns no dish.
    assertNull(result["dish"])
  }
}
