/*
 * Tests the PoseCamera module with SimulatedCameras feeding frames whose keypoints are set in
 * advance, and with every emitted event collected in one list. The tests cover the support answer,
 * removal of the snapshot folder, and status events as the camera starts, stops and rebinds. They
 * also cover keypoint normalising, rotation and mirroring, the fps gate, the missing-permission
 * path and PoseMapping's rotation helpers.
 */
package expo.modules.posecamera

import android.Manifest
import android.content.pm.PackageManager
import androidx.camera.core.CameraSelector.Companion.LENS_FACING_BACK
import androidx.camera.core.CameraSelector.Companion.LENS_FACING_FRONT
import androidx.camera.lifecycle.SimulatedCameras
import com.selladex.app.host
import com.selladex.app.idleUntil
import com.selladex.app.settled
import com.selladex.app.startApp
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PoseCameraTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var host: AppContext
  private val events = ArrayList<Pair<String, Map<String, Any?>>>()

  @Before fun start() {
    // SimulatedCameras keeps static state, so it is cleared before each app start.
    SimulatedCameras.reset()
    host = startApp().host
  }

  /**
   * Props are applied after the view is created, one by one in the order given.
   */
  private fun mount(vararg props: Pair<String, Any?>): ExpoView {
    val view = host.createView("PoseCamera") { name, event -> events.add(name to event) }
    for ((name, value) in props) host.setProp("PoseCamera", view, name, value)
    return view
  }

  private fun statuses() = events.filter { it.first == "onStatus" }.map { it.second["state"] }
  private fun poses() = events.filter { it.first == "onPose" }.map { it.second }

  /** A person whose nose (0) and left shoulder (11) are in a 640 x 480 frame turned 90 degrees. */
  private fun frame(tMs: Long, person: Boolean = true) = SimulatedCameras.Frame(
    640, 480, 90, tMs * 1_000_000,
    if (person) mapOf(0 to floatArrayOf(100f, 200f, 0.9f), 11 to floatArrayOf(300f, 50f, 0.8f)) else emptyMap()
  )

  /**
   * After the expected poses arrive, it waits 50 ms and runs the main looper for another 200 ms,
   * so any extra pose would also be counted.
   */
  private fun runningWithPoses(lens: Int, vararg frames: SimulatedCameras.Frame, expected: Int): List<Map<String, Any?>> {
    for (f in frames) SimulatedCameras.show(lens, f)
    idleUntil { poses().size >= expected }
    Thread.sleep(50)
    idleUntil(200) { false }
    return poses()
  }

  /**
   * Keypoints form one flat list of x, y and confidence, so slot i sits at 3i to 3i + 2.
   */
  private fun assertKeypoint(k: List<*>, i: Int, x: Double, y: Double, c: Double) {
    assertEquals(x, k[i * 3] as Double, 1e-4)
    assertEquals(y, k[i * 3 + 1] as Double, 1e-4)
    assertEquals(c, k[i * 3 + 2] as Double, 1e-4)
  }

  @Test fun checkSupportFollowsTheCamera() {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    // With a camera the module reports support with the mlkit engine and version 2.
    assertEquals(mapOf("supported" to true, "engine" to "mlkit", "version" to 2), host.call("PoseCamera", "checkSupport").settled())
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
    assertEquals(false, (host.call("PoseCamera", "checkSupport").settled() as Map<*, *>)["supported"])
  }

  @Test fun clearSnapshotsDeletesTheCacheFolder() {
    // The whole pose-camera cache folder has to be gone, not only the file inside it.
    val dir = File(app.cacheDir, "pose-camera").apply { mkdirs() }
    File(dir, "shot.jpg").writeText("x")
    host.call("PoseCamera", "clearSnapshots").settled()
    assertFalse(dir.exists())
  }

  @Test fun backCameraSendsNormalisedKeypointsThroughTheFpsGate() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    val view = mount("facing" to "back", "fps" to 15, "active" to true)
    idleUntil { "running" in statuses() }
    assertEquals(listOf("starting", "running"), statuses())

    // 15 fps lets a frame through 1000/15 - 5 ms or more after the last processed one.
    val poses = runningWithPoses(LENS_FACING_BACK, frame(1000), frame(1030), frame(1070), frame(1140, person = false), expected = 3)
    assertEquals(listOf(0.0, 70.0, 140.0), poses.map { it["t"] })
    // The 90 degree turn swaps the reported width and height.
    assertEquals(480, poses[0]["w"]); assertEquals(640, poses[0]["h"])
    val k = poses[0]["k"] as List<*>
    // 39 values make 13 slots of three, and source landmarks 0 and 11 fill slots 0 and 1.
    assertEquals(39, k.size)
    // The frame turned 90 degrees is 480 x 640: (x, y) lands on (480 - y, x).
    assertKeypoint(k, 0, 280.0 / 480, 100.0 / 640, 0.9)
    assertKeypoint(k, 1, 430.0 / 480, 300.0 / 640, 0.8)
    // A slot whose landmark is not in the frame is all zeros.
    assertKeypoint(k, 2, 0.0, 0.0, 0.0)
    // A frame with no person still sends a pose event, but without k.
    assertFalse("k" in poses[2])

    host.setProp("PoseCamera", view, "active", false)
    idleUntil { "stopped" in statuses() }
    assertEquals(listOf("starting", "running", "stopped"), statuses())
  }

  @Test fun frontCameraUnrotatesAndMirrorsThenFacingBackRebinds() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    // No facing prop is set, so this view uses the front camera, and the rotation prop adds 90
    // degrees.
    val view = mount("rotation" to 90, "active" to true)
    idleUntil { "running" in statuses() }
    val front = runningWithPoses(LENS_FACING_FRONT, frame(0), expected = 1)
    // Un-rotated by the extra 90 degrees the nose is where the back camera puts it, then mirrored.
    assertKeypoint(front[0]["k"] as List<*>, 0, 1 - 280.0 / 480, 100.0 / 640, 0.9)

    host.setProp("PoseCamera", view, "facing", "back")
    // Changing facing goes through starting and running a second time.
    idleUntil { statuses().size >= 4 }
    assertEquals(listOf("starting", "running", "starting", "running"), statuses())
    // A front-camera frame shown after the switch gives no pose, so only one new pose arrives,
    // from the back camera.
    SimulatedCameras.show(LENS_FACING_FRONT, frame(500))
    val back = runningWithPoses(LENS_FACING_BACK, frame(1000), expected = 2)
    assertEquals(2, back.size)
    assertKeypoint(back[1]["k"] as List<*>, 0, 280.0 / 480, 100.0 / 640, 0.9)
  }

  @Test fun withoutCameraPermissionNoCameraIsBound() {
    mount("facing" to "back", "active" to true)
    idleUntil { statuses().isNotEmpty() }
    // Without the permission the only event of any kind is a single error with the no_permission
    // code.
    assertEquals(listOf(mapOf("state" to "error", "code" to "no_permission")), events.map { it.second })
    SimulatedCameras.show(LENS_FACING_BACK, frame(0))
    assertFalse(idleUntil(300) { poses().isNotEmpty() })
  }

  @Test fun poseMappingSnapsAndUnrotates() {
    // Angles snap to the nearest multiple of 90 in 0 to 270: −90 becomes 270, 100 becomes 90, 350
    // becomes 0, and the tie at 45 goes to 0.
    assertEquals(listOf(0, 270, 0, 90, 180, 0), listOf(0, -90, 45, 100, 200, 350).map { PoseMapping.normalizedRotation(it) })
    assertEquals(0.2 to 0.7, PoseMapping.unrotate(0.2, 0.7, 0))
    // Unrotating by 90 maps (x, y) to (y, 1 − x), by 180 to (1 − x, 1 − y) and by 270 to (1 − y,
    // x).
    assertEquals(0.7, PoseMapping.unrotate(0.2, 0.7, 90).first, 1e-9)
    assertEquals(0.8, PoseMapping.unrotate(0.2, 0.7, 90).second, 1e-9)
    assertEquals(0.8, PoseMapping.unrotate(0.2, 0.7, 180).first, 1e-9)
    assertEquals(0.3, PoseMapping.unrotate(0.2, 0.7, 180).second, 1e-9)
    assertEquals(0.3, PoseMapping.unrotate(0.2, 0.7, 270).first, 1e-9)
    assertEquals(0.2, PoseMapping.unrotate(0.2, 0.7, 270).second, 1e-9)
  }
}
