/*
 * Drives a PlateScene with a synthetic grey camera image and checks plate detection from end to
 * end. A bright disc has to lock and be reported through onDish events, drawn on the overlay as an
 * outline and label, and returned by capture. After resetDish the same plate stays excluded until
 * the main looper clock moves on. A plain table must never lock.
 */
package expo.modules.platemeasure

import android.os.Looper
import com.google.ar.core.ArDevice
import com.selladex.app.settled
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.math.hypot

@RunWith(RobolectricTestRunner::class)
class DishDetectionTest {
  /** The camera's grey image of the table (60) with a bright plate (200) of [diameterCm] whose edge is 1.5 cm up. */
  private fun PlateScene.showPlate(diameterCm: Float?) {
    // r is the disc's radius in pixels: cm / 200 gives the radius in metres, scaled by f over the
    // distance from the camera to a rim 1.5 cm up. For 24 cm at 0.4 m with f 500 this gives 500 ×
    // 0.12 / 0.385 ≈ 155.8 px. A null diameter gives r = 0, so every pixel is table grey.
    val r = if (diameterCm == null) 0f else f * diameterCm / 200f / (height - 0.015f)
    // Pixel i lies at column i % 640 and row i / 640, and its distance is measured from the image
    // centre (319.5, 239.5).
    ArDevice.greyImage = ByteArray(640 * 480) { i ->
      (if (hypot(i % 640 - 319.5f, i / 640 - 239.5f) < r) 200 else 60).toByte()
    }
  }

  /**
   * Draws up to `frames` frames with a 20 ms pause after each, so work off the drawing thread can
   * post its events, and stops early once `done` holds.
   */
  private fun PlateScene.drawUntil(frames: Int, done: () -> Boolean): Boolean {
    repeat(frames) {
      draw()
      Thread.sleep(20)
      if (done()) return true
    }
    return done()
  }

  private fun PlateScene.locks() = of("onDish").filter { it["locked"] == true }

  @Test fun aPlateIsLockedReportedDrawnCapturedAndExcludedAfterReset() {
    val scene = PlateScene()
    scene.showPlate(24f)
    assertTrue(scene.drawUntil(300) { scene.locks().isNotEmpty() })
    // Thirty more frames give further onDish events, so the repeat check below has more than one
    // lock to compare.
    scene.drawUntil(30) { false }
    val dish = scene.locks().first()
    assertEquals("circle", dish["shape"]); assertEquals("plate", dish["kind"])
    assertEquals(24.0, dish["wCm"] as Double, 0.6); assertEquals(24.0, dish["hCm"] as Double, 0.6)
    assertEquals(0.0, dish["depthCm"]); assertEquals("assumed", dish["depthMethod"])
    assertTrue(dish["confidence"] as Double >= 0.85)
    // Sent again only when the rounded values change.
    scene.locks().zipWithNext { a, b -> assertNotEquals(a, b) }

    val outline = scene.overlayField<List<FloatArray>>("dish")
    assertEquals(64, outline.size)
    // The expected outline radius uses the same 0.385 m distance: 155.8 px around the view centre
    // (320, 240), within 3 px.
    val ringPx = 500f * 0.12f / 0.385f
    for (p in outline) assertEquals(ringPx, hypot(p[0] - 320f, p[1] - 240f), 3f)
    assertEquals("Ø 24 cm", scene.overlayField<String>("dishLabel"))

    val capture = scene.host.callView("PlateMeasure", scene.view, "capture")
    // The capture promise settles only after a frame is drawn.
    scene.draw()
    val result = capture.settled() as Map<*, *>
    val captured = result["dish"] as Map<*, *>
    assertEquals("circle", captured["shape"]); assertEquals("assumed", captured["depthMethod"])
    assertEquals(24.0, captured["wCm"] as Double, 0.6)
    // The captured outline has 36 points, while the overlay draws 64.
    assertEquals(36, (captured["outline"] as List<*>).size)
    val debug = result["debug"] as Map<*, *>
    assertTrue(File(URI(debug["imageUri"] as String)).exists())
    assertTrue(File(URI(debug["metaUri"] as String)).exists())

    scene.host.callView("PlateMeasure", scene.view, "resetDish").settled()
    scene.drawUntil(3) { false }
    assertEquals(mapOf("locked" to false), scene.of("onDish").last())
    // For the next 45 frames no new lock may arrive, because the reset plate is excluded.
    val before = scene.locks().size
    scene.drawUntil(45) { false }
    assertEquals(before, scene.locks().size)
    // Once the main looper clock is 16 seconds on, the same plate is expected to lock again.
    shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.SECONDS)
    assertTrue(scene.drawUntil(300) { scene.locks().size > before })
  }

  @Test fun aPlainTableNeverLocks() {
    val scene = PlateScene()
    scene.showPlate(null)
    assertFalse(scene.drawUntil(45) { scene.locks().isNotEmpty() })
  }
}
