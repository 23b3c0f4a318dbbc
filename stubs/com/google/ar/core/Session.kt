// Stand-in for ARCore's Session, Config, Frame and Camera: each update is a frame of the scene
// that ArDevice describes. Hit tests intersect the ray through a view pixel with the planes, and
// the camera's view and projection matrices agree with them.
package com.google.ar.core

import android.content.Context
import android.media.Image
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.FloatBuffer

enum class Coordinates2d { OPENGL_NORMALIZED_DEVICE_COORDINATES, TEXTURE_NORMALIZED }

class Config(session: Session) {
  enum class PlaneFindingMode { DISABLED, HORIZONTAL }
  enum class UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }
  enum class FocusMode { FIXED, AUTO }
  enum class LightEstimationMode { DISABLED, AMBIENT_INTENSITY }
  enum class DepthMode { DISABLED, AUTOMATIC }

  var planeFindingMode = PlaneFindingMode.HORIZONTAL
  var updateMode = UpdateMode.BLOCKING
  var focusMode = FocusMode.FIXED
  var lightEstimationMode = LightEstimationMode.DISABLED
  var depthMode = DepthMode.DISABLED
}

class Session(context: Context) {
  private var config = Config(this)
  private var isPaused = true
  private var viewportWidth = 0
  private var viewportHeight = 0
  private var geometryChanged = false
  private var frameCount = 0L
  private var closed = false

  init {
    ArDevice.openSessions.incrementAndGet()
  }

  fun isDepthModeSupported(mode: Config.DepthMode) = mode == Config.DepthMode.DISABLED || ArDevice.depthSupported

  fun configure(config: Config) {
    this.config = config
  }

  fun resume() {
    isPaused = false
  }

  fun pause() {
    isPaused = true
  }

  fun close() {
    if (!closed) ArDevice.openSessions.decrementAndGet()
    closed = true
  }

  /**
   * The rotation is ignored here, unlike ARCore, which uses it to orient the camera image and
   * projection to the display.
   */
  fun setDisplayGeometry(rotation: Int, widthPx: Int, heightPx: Int) {
    viewportWidth = widthPx
    viewportHeight = heightPx
    geometryChanged = true
  }

  /**
   * This has an empty body, so no camera image reaches the texture, unlike ARCore, which writes
   * each frame's image into it.
   */
  fun setCameraTextureName(textureId: Int) {}

  fun update(): Frame {
    // A paused session throws IllegalStateException here, where ARCore throws
    // SessionPausedException.
    check(!isPaused) { "The session is paused" }
    val changed = geometryChanged
    geometryChanged = false
    val image = ArDevice.greyImage
    val camera = Camera(
      ArDevice.cameraPose, ArDevice.trackingState, ArDevice.trackingFailureReason,
      CameraIntrinsics(ArDevice.focalLength.clone(), ArDevice.principalPoint.clone(), intArrayOf(ArDevice.imageWidth, ArDevice.imageHeight)),
      viewportWidth, viewportHeight
    )
    return Frame(camera, image, changed, if (image == null) 0L else ++frameCount * 33_000_000L, config.depthMode == Config.DepthMode.AUTOMATIC)
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : Trackable> getAllTrackables(type: Class<T>): Collection<T> =
    if (type == Plane::class.java) ArDevice.planes.toList() as List<T> else emptyList()
}

class CameraIntrinsics(val focalLength: FloatArray, val principalPoint: FloatArray, val imageDimensions: IntArray)

class Camera internal constructor(
  val pose: Pose,
  val trackingState: TrackingState,
  val trackingFailureReason: TrackingFailureReason,
  val imageIntrinsics: CameraIntrinsics,
  private val viewportWidth: Int,
  private val viewportHeight: Int
) {
  /** The display is not rotated, so the display-oriented pose is the camera's. */
  val displayOrientedPose get() = pose

  // The view shows the whole camera image, scaled to the viewport on each axis.
  private val sx get() = viewportWidth.toFloat() / imageIntrinsics.imageDimensions[0]
  private val sy get() = viewportHeight.toFloat() / imageIntrinsics.imageDimensions[1]

  fun getViewMatrix(dest: FloatArray, offset: Int) {
    val m = FloatArray(16)
    pose.toMatrix(m, 0)
    Matrix.invertM(dest, offset, m, 0)
  }

  fun getProjectionMatrix(dest: FloatArray, offset: Int, near: Float, far: Float) {
    val w = viewportWidth.toFloat(); val h = viewportHeight.toFloat()
    val fx = imageIntrinsics.focalLength[0] * sx; val fy = imageIntrinsics.focalLength[1] * sy
    val cx = imageIntrinsics.principalPoint[0] * sx; val cy = imageIntrinsics.principalPoint[1] * sy
    val m = FloatArray(16)
    m[0] = 2f * fx / w
    m[5] = 2f * fy / h
    m[8] = 1f - 2f * cx / w
    m[9] = 2f * cy / h - 1f
    m[10] = -(far + near) / (far - near)
    m[11] = -1f
    m[14] = -2f * far * near / (far - near)
    m.copyInto(dest, offset)
  }

  /** World-space ray direction through a view pixel. */
  internal fun rayThrough(x: Float, y: Float): FloatArray {
    val f = imageIntrinsics.focalLength; val c = imageIntrinsics.principalPoint
    return pose.rotateVector(floatArrayOf((x / sx - c[0]) / f[0], -(y / sy - c[1]) / f[1], -1f))
  }
}

class Frame internal constructor(
  val camera: Camera,
  private val grey: ByteArray?,
  private val displayGeometryChanged: Boolean,
  val timestamp: Long,
  private val depthOn: Boolean
) {
  fun hasDisplayGeometryChanged() = displayGeometryChanged

  /** NDC (-1..1, y up) to texture coordinates (0..1, y down). */
  fun transformCoordinates2d(inType: Coordinates2d, input: FloatBuffer, outType: Coordinates2d, output: FloatBuffer) {
    // Both coordinate types are ignored here: every pair is mapped from NDC to texture
    // coordinates, unlike ARCore, which converts between the types it is given.
    for (i in 0 until input.remaining() / 2) {
      output.put(i * 2, (input.get(i * 2) + 1f) / 2f)
      output.put(i * 2 + 1, (1f - input.get(i * 2 + 1)) / 2f)
    }
  }

  /** Plane hits along the ray through the view pixel, nearest first; a depth hit on the nearest surface when depth is on. */
  fun hitTest(x: Float, y: Float): List<HitResult> {
    if (camera.trackingState != TrackingState.TRACKING) return emptyList()
    val o = camera.pose
    val d = camera.rayThrough(x, y)
    val hits = ArrayList<HitResult>()
    for (plane in ArDevice.planes) {
      if (d[1] == 0f) continue
      val t = (plane.y - o.ty()) / d[1]
      if (t <= 0f) continue
      val at = Pose(floatArrayOf(o.tx() + d[0] * t, plane.y, o.tz() + d[2] * t), floatArrayOf(0f, 0f, 0f, 1f))
      hits.add(HitResult(plane, at, t * Math.sqrt((d[0] * d[0] + d[1] * d[1] + d[2] * d[2]).toDouble()).toFloat()))
    }
    hits.sortBy { it.distance }
    if (depthOn) {
      hits.firstOrNull { (it.trackable as Plane).isPoseInPolygon(it.hitPose) }?.let { hits.add(0, HitResult(DepthPoint(), it.hitPose, it.distance)) }
    }
    return hits
  }

  fun acquireCameraImage(): Image {
    // Having no image throws IllegalStateException here, where ARCore throws
    // NotYetAvailableException.
    val bytes = grey ?: throw IllegalStateException("No camera image yet")
    return GreyImage(ArDevice.imageWidth, ArDevice.imageHeight, timestamp, bytes)
  }

  private class GreyImage(private val w: Int, private val h: Int, private val t: Long, bytes: ByteArray) : Image() {
    private val plane = object : Image.Plane() {
      private val buffer = ByteBuffer.wrap(bytes)
      override fun getRowStride() = w
      override fun getPixelStride() = 1
      override fun getBuffer(): ByteBuffer = buffer
    }
    override fun getFormat() = 35 // YUV_420_888, luma plane only
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = t
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Image.Plane> = arrayOf(plane)
    override fun close() {}
  }
}
