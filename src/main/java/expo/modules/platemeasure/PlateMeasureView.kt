/*
 * Hosts an ARCore camera session in an Expo native view. Two uses are supported: tapping two
 * points on a horizontal surface to measure the distance between them in centimetres, and
 * detecting the footprint of a dish in the camera image. Touch handling on the main thread only
 * queues a tap. The GL render thread drives everything per frame: it updates the session, resolves
 * the tap by hit test, draws the grid, schedules dish detection on a single-thread executor and
 * fulfils a pending capture. State shared across threads lives in a lock-guarded point list,
 * atomic references and volatile fields. Results reach JS as events posted to the main looper, and
 * captures resolve a Promise with a JPEG URI plus geometry; attach resumes the session and detach
 * pauses and closes it.
 */
package expo.modules.platemeasure

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.ViewConfiguration
import android.view.ViewGroup
import com.google.ar.core.Camera
import com.google.ar.core.Config
import com.google.ar.core.DepthPoint
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Point
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * One edge pixel in full-resolution camera-image pixels: (px, py) is its centre, and (ux, uy) is
 * the unit gradient scaled by the downsample factor, i.e. one downsampled pixel step across the
 * edge.
 */
private class EdgePixel(val px: Float, val py: Float, val ux: Float, val uy: Float)

/**
 * Owns its GLSurfaceView, the ARCore Session and the tap gestures.
 * Measurement is hit-testing against planes (+ ARCore depth when supported).
 */
class PlateMeasureView(context: Context, appContext: AppContext) :
  ExpoView(context, appContext), GLSurfaceView.Renderer {

  /**
   * Carries state, planeFound, method and an optional message; emitTracking always posts it to the
   * main thread.
   */
  private val onTracking by MapEventDispatcher()
  /**
   * Carries the point count, a miss flag, the method and, once two points exist, diameterCm.
   */
  private val onMeasure by MapEventDispatcher()
  /**
   * Carries either the locked dish's fields or just locked=false; publishDish suppresses repeats.
   */
  private val onDish by MapEventDispatcher()

  /**
   * The GL view is added before the overlay, so the overlay's markers, grid and labels draw on top
   * of the camera image.
   */
  private val glView = GLSurfaceView(context)
  private val overlay = MarkerOverlay(context)
  /**
   * Its texture is created in onSurfaceCreated, and its id is handed to the session each frame
   * before update().
   */
  private val background = BackgroundRenderer()
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Created lazily in resumeSession and closed on detach; in the code here, depthOn is only ever
   * set to true.
   */
  private var session: Session? = null
  private var sessionResumed = false
  private var depthOn = false

  /**
   * Guards points, which the main thread (undo, reset, tap check) and the GL thread (adding hits,
   * projecting) both touch.
   */
  private val pointsLock = Object()
  /**
   * Holds at most two world positions in metres, since both the tap handler and onDrawFrame refuse
   * a third.
   */
  private val points = ArrayList<FloatArray>(2) // world-space [x,y,z]
  /**
   * Only the latest tap survives; the GL thread takes it with getAndSet, so each tap is used at
   * most once.
   */
  private val pendingTap = AtomicReference<FloatArray?>(null)
  /**
   * At most one outstanding capture Promise; it is taken on the next drawn frame.
   */
  private val captureRequest = AtomicReference<Promise?>(null)

  /**
   * Written on the GL thread. viewportChanged is also set by resumeSession on the main thread,
   * which is why it is volatile; it forces setDisplayGeometry on the next frame.
   */
  private var viewportW = 0
  private var viewportH = 0
  @Volatile private var viewportChanged = false
  /**
   * Latches true at the first tracked upward plane and gates both the grid and dish detection;
   * nothing here resets it.
   */
  private var planeFound = false
  private var lastTracking = ""
  /**
   * The grid plane is table height plus 1.5 cm, and its lines are 5 cm apart.
   */
  private val plateLiftMeters = 0.015f
  private val gridStepMeters = 0.05f

  init {
    setBackgroundColor(Color.BLACK)
    // GLES 2 with RGBA8888 and a 16-bit depth buffer. Continuous rendering makes onDrawFrame, and
    // with it ARCore's update loop, run every vsync. Preserving the EGL context keeps the camera
    // texture valid across pauses.
    glView.setEGLContextClientVersion(2)
    glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
    glView.setRenderer(this)
    glView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
    glView.preserveEGLContextOnPause = true
    addView(glView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    addView(overlay, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
  }

  /**
   * Only affects label text; every measured value stays in centimetres.
   */
  private var unitLabelValue: String = "cm"

  fun setUnitLabel(label: String) {
    unitLabelValue = label
    overlay.unitLabel = label
  }

  // Children are laid out natively so the GL view and the overlay fill this view.
  override val shouldUseAndroidLayout = true

  /**
   * Because native layout is used, each child must be measured and placed here at the exact size
   * of this view, or the GL surface and overlay would get no size.
   */
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    val width = right - left
    val height = bottom - top
    for (i in 0 until childCount) {
      val child = getChildAt(i)
      child.measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
      )
      child.layout(0, 0, width, height)
    }
  }

  // MARK: - Session lifecycle

  override fun onAttachedToWindow() {
    // The executor is recreated because detach shuts it down.
    super.onAttachedToWindow()
    if (dishExecutor.isShutdown) dishExecutor = Executors.newSingleThreadExecutor()
    resumeSession()
  }

  /**
   * Pausing first stops the GL view's frames and the session before close() releases it.
   */
  override fun onDetachedFromWindow() {
    pauseSession()
    // Closing releases the camera and native tracking memory; the next attach creates a new session.
    session?.close()
    session = null
    dishExecutor.shutdown()
    super.onDetachedFromWindow()
  }

  /**
   * Repeated calls do nothing while resumed. On a setup failure an error event is sent and session
   * stays null, so a later attach retries.
   */
  private fun resumeSession() {
    if (sessionResumed) return
    if (session == null) {
      try {
        val s = Session(context)
        val config = Config(s).apply {
          // LATEST_CAMERA_IMAGE lets update() return the newest camera frame without blocking.
          // Depth is turned on only when the device supports AUTOMATIC mode.
          planeFindingMode = Config.PlaneFindingMode.HORIZONTAL
          updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
          focusMode = Config.FocusMode.AUTO
          lightEstimationMode = Config.LightEstimationMode.DISABLED
          if (s.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
            depthMode = Config.DepthMode.AUTOMATIC
            depthOn = true
          }
        }
        s.configure(config)
        session = s
      } catch (e: Exception) {
        emitTracking("error", e.message ?: e.javaClass.simpleName)
        return
      }
    }

    // If resume throws, sessionResumed stays false and the GL view is not resumed, so onDrawFrame
    // keeps skipping the session.
    try {
      session?.resume()
      sessionResumed = true
      // Forces the display geometry to be sent again once frames flow.
      viewportChanged = true
      glView.onResume()
      emitTracking("initializing", null)
    } catch (e: CameraNotAvailableException) {
      emitTracking("error", "camera not available")
    } catch (e: Exception) {
      emitTracking("error", e.message ?: e.javaClass.simpleName)
    }
  }

  /**
   * The GL view pauses before the session so onDrawFrame does not call update() on a paused
   * session.
   */
  private fun pauseSession() {
    if (!sessionResumed) return
    glView.onPause()
    session?.pause()
    sessionResumed = false
    // No frame comes while paused, so a capture still waiting for one is rejected.
    captureRequest.getAndSet(null)?.reject("E_CAPTURE", "AR session is not running", null)
  }

  // MARK: - Touch (tap-to-place)

  private var downX = 0f
  /**
   * touchSlop is the system's drag threshold in pixels.
   */
  private var downY = 0f
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

  /**
   * Intercepts every touch, so neither child receives any and this view handles all taps.
   */
  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true

  /**
   * Tap coordinates are view pixels, which match the GL viewport because the GL view fills this
   * view. Example with a slop of 24 px: a 10 px wobble counts as a tap, while a 30 px move is a
   * drag and is ignored.
   */
  override fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        downX = event.x
        downY = event.y
      }
      MotionEvent.ACTION_UP -> {
        // Only a tap (no drag) counts; ignore once two points are set.
        val moved = abs(event.x - downX) >= touchSlop ||
          abs(event.y - downY) >= touchSlop
        // A quick check; onDrawFrame checks the size again under the lock before adding.
        val full = synchronized(pointsLock) { points.size >= 2 }
        if (!moved && !full) pendingTap.set(floatArrayOf(event.x, event.y))
      }
    }
    // Returning true on DOWN is what keeps the following UP event coming to this view.
    return true
  }

  /**
   * Removes the newest point. The next frame's projectOverlay redraws the markers, and emitMeasure
   * clears them at once if none remain.
   */
  fun undo() {
    synchronized(pointsLock) {
      if (points.isNotEmpty()) points.removeAt(points.size - 1)
    }
    emitMeasure(miss = false)
  }

  fun reset() {
    synchronized(pointsLock) { points.clear() }
    emitMeasure(miss = false)
  }

  // MARK: - Dish detection

  private var frameCounter = 0
  /**
   * dishBusy lets at most one detection run be queued or running; frameCounter is used only on the
   * GL thread.
   */
  private val dishBusy = AtomicBoolean(false)
  private var dishExecutor = Executors.newSingleThreadExecutor()
  private val dishDetector = DishDetector()
  private val dishTracker = DishTracker()
  /**
   * The locked dish fields are written by the executor and read by the GL thread, hence volatile.
   * The footprint is in centimetres in world X/Z, and the plane Y is in metres.
   */
  @Volatile private var lockedDish: DishFit? = null // footprint in cm, table frame
  @Volatile private var lockedDishPlaneY = 0f       // estimated RIM surface (m)
  @Volatile private var lockedRimH = 1.5f           // estimated rim height (cm)
  @Volatile private var lockedDepthMethod = "assumed"
  private val rimSelector = RimHeightSelector()
  /**
   * The rim height in cm that separates a bowl from a plate; it is compared with lockedRimH in
   * capture, publish and drawing.
   */
  private val bowlRimCm: Float = 2.5f // rim (cm) above which we report a bowl, not a plate
  /**
   * Main-thread-only key of the last dish event sent.
   */
  private var lastDishKey: String? = null

  /**
   * An uptime deadline in ms after which the detector's exclusions are cleared.
   */
  @Volatile private var exclusionsExpireAt = 0L
  // Debug dump: last downsampled grayscale frame + context, written next to
  // the capture for detector tuning.
  @Volatile private var lastLum: IntArray? = null
  @Volatile private var lastLumW = 0
  @Volatile private var lastLumH = 0
  @Volatile private var lastDebug: Map<String, Any>? = null

  /**
   * The word placed before a bowl's rim height in the on-screen label.
   */
  @Volatile var depthLabel: String = "depth"

  /**
   * The lock is cleared at once so drawing stops. The rest runs on the detection executor, the
   * same thread that reads the detector and selector, so they are never touched concurrently. The
   * dropped dish becomes an exclusion: only the newest three are kept, removeAt(0) drops the
   * oldest, and all of them expire 15 s later.
   */
  fun resetDish() {
    val dish = lockedDish
    lockedDish = null
    dishExecutor.execute {
      if (dish != null) {
        dishDetector.exclusions.add(dish)
        if (dishDetector.exclusions.size > 3) dishDetector.exclusions.removeAt(0)
        exclusionsExpireAt = SystemClock.uptimeMillis() + 15_000L
      }
      dishTracker.reset()
      rimSelector.reset()
      mainHandler.post { publishDish(null) }
    }
  }

  // MARK: - Capture (JPEG + frame geometry)

  fun capture(promise: Promise) {
    // Rejects at once if no frames can come; otherwise the request waits for the next onDrawFrame,
    // and any earlier pending request is rejected.
    if (!sessionResumed) {
      promise.reject("E_CAPTURE", "AR session is not running", null)
      return
    }
    captureRequest.getAndSet(promise)?.reject("E_CAPTURE", "Superseded by a newer capture", null)
  }

  // MARK: - GLSurfaceView.Renderer (GL thread)

  override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
    // The background texture must be created here because GL calls need this thread's current
    // context.
    GLES20.glClearColor(0f, 0f, 0f, 1f)
    background.createOnGlThread()
  }

  override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
    GLES20.glViewport(0, 0, width, height)
    viewportW = width
    viewportH = height
    viewportChanged = true
  }

  /**
   * The order matters: geometry and texture must be set before update(), the background must be
   * drawn before any readback, and capture runs last so glReadPixels sees this frame's camera
   * image. The overlay is a separate Android view, so captured JPEGs contain no markers.
   */
  override fun onDrawFrame(gl: GL10?) {
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
    val s = session ?: return
    if (!sessionResumed) return

    if (viewportChanged) {
      // Keeps ARCore's projection and hit tests in step with the viewport size and rotation.
      s.setDisplayGeometry(displayRotation(), viewportW, viewportH)
      viewportChanged = false
    }
    s.setCameraTextureName(background.textureId)

    val frame: Frame
    try {
      // A failure other than camera loss skips the frame silently; rendering continues on the next
      // vsync.
      frame = s.update()
    } catch (e: CameraNotAvailableException) {
      emitTracking("error", "camera not available")
      return
    } catch (e: Exception) {
      return
    }

    background.draw(frame)
    val camera = frame.camera
    updateTrackingState(camera, s)

    // Resolve a pending tap into a world point.
    pendingTap.getAndSet(null)?.let { tap ->
      if (camera.trackingState == TrackingState.TRACKING) {
        val world = hitWorldPoint(frame, tap[0], tap[1])
        if (world != null) {
          // The size is checked again under the lock, since two taps could both pass the
          // main-thread check.
          synchronized(pointsLock) { if (points.size < 2) points.add(world) }
          emitMeasure(miss = false)
        } else {
          emitMeasure(miss = true)
        }
      }
    }

    // Posted every frame, and an empty list clears the grid once no plane is found or the grid is
    // rejected.
    val grid = if (planeFound) computeGrid(frame, camera) else null
    val gridLines = grid?.lines ?: emptyList()
    mainHandler.post { overlay.updateGrid(gridLines) }

    // Detect the dish footprint in the live camera stream (off the GL thread).
    if (planeFound) scheduleDishDetection(frame, camera)
    drawLockedDish(camera)

    projectOverlay(camera)

    captureRequest.getAndSet(null)?.let { doCapture(it, frame, camera) }
  }

  @Suppress("DEPRECATION")
  private fun displayRotation(): Int {
    // Falls back to ROTATION_0 when no activity is available.
    val activity = (appContext.currentActivity ?: context as? Activity)
    return activity?.windowManager?.defaultDisplay?.rotation ?: Surface.ROTATION_0
  }

  /**
   * TRACKING maps to normal and STOPPED to unavailable. A paused state with reason NONE or
   * BAD_STATE maps to initializing, and any other reason to limited. An event is sent only when
   * the state text changes or the first plane appears.
   */
  private fun updateTrackingState(camera: Camera, session: Session) {
    val state = when (camera.trackingState) {
      TrackingState.TRACKING -> "normal"
      TrackingState.STOPPED -> "unavailable"
      else -> when (camera.trackingFailureReason) {
        TrackingFailureReason.NONE, TrackingFailureReason.BAD_STATE -> "initializing"
        else -> "limited"
      }
    }
    var changed = state != lastTracking
    if (!planeFound) {
      for (p in session.getAllTrackables(Plane::class.java)) {
        if (p.trackingState == TrackingState.TRACKING &&
          p.type == Plane.Type.HORIZONTAL_UPWARD_FACING
        ) {
          // Finding the first plane is always reported.
          planeFound = true; changed = true; break
        }
      }
    }
    if (changed) {
      lastTracking = state
      emitTracking(state, null)
    }
  }

  /** Hit-test fusion: a depth hit is kept unless an enclosing upward plane hit
   *  lies more than 15 cm away; otherwise the plane, then an oriented point. */
  private fun hitWorldPoint(frame: Frame, x: Float, y: Float): FloatArray? {
    var depth: Pose? = null
    var plane: Pose? = null
    var point: Pose? = null
    for (hit in frame.hitTest(x, y)) {
      val trackable = hit.trackable
      when {
        trackable is DepthPoint -> if (depth == null) depth = hit.hitPose
        trackable is Plane -> {
          if (plane == null && trackable.trackingState == TrackingState.TRACKING &&
            trackable.type == Plane.Type.HORIZONTAL_UPWARD_FACING &&
            trackable.isPoseInPolygon(hit.hitPose)
          ) plane = hit.hitPose
        }
        trackable is Point -> {
          if (point == null &&
            trackable.orientationMode == Point.OrientationMode.ESTIMATED_SURFACE_NORMAL
          ) point = hit.hitPose
        }
      }
    }
    val result = when {
      depth != null -> if (plane != null && dist(depth, plane) > 0.15f) plane else depth
      plane != null -> plane
      else -> point
    }
    return result?.let { floatArrayOf(it.tx(), it.ty(), it.tz()) }
  }

  /**
   * Euclidean distance in metres between two pose translations.
   */
  private fun dist(a: Pose, b: Pose): Float {
    val dx = a.tx() - b.tx(); val dy = a.ty() - b.ty(); val dz = a.tz() - b.tz()
    return sqrt(dx * dx + dy * dy + dz * dz)
  }

  private fun dist(a: FloatArray, p: FloatArray): Float {
    val dx = a[0] - p[0]; val dy = a[1] - p[1]; val dz = a[2] - p[2]
    return sqrt(dx * dx + dy * dy + dz * dz)
  }

  /** Project world points into the AR view's screen space (pixels). */
  private fun projectPoints(camera: Camera, pts: List<FloatArray>): List<FloatArray> {
    if (viewportW == 0 || viewportH == 0) return emptyList()
    val view = FloatArray(16)
    val proj = FloatArray(16)
    val vp = FloatArray(16)
    camera.getViewMatrix(view, 0)
    camera.getProjectionMatrix(proj, 0, 0.05f, 10f)
    Matrix.multiplyMM(vp, 0, proj, 0, view, 0)

    val out = ArrayList<FloatArray>(pts.size)
    val clip = FloatArray(4)
    for (p in pts) {
      Matrix.multiplyMV(clip, 0, vp, 0, floatArrayOf(p[0], p[1], p[2], 1f), 0)
      if (clip[3] <= 0f) continue // behind the camera
      val ndcX = clip[0] / clip[3]
      val ndcY = clip[1] / clip[3]
      out.add(floatArrayOf((ndcX + 1f) / 2f * viewportW, (1f - ndcY) / 2f * viewportH))
    }
    return out
  }

  // MARK: - Overlay + diameter

  private fun projectOverlay(camera: Camera) {
    val world = synchronized(pointsLock) { ArrayList(points) }
    if (world.isEmpty()) {
      mainHandler.post { overlay.update(emptyList(), null) }
      return
    }
    val pixels = projectPoints(camera, world)
    val cm = if (world.size == 2) roundCm(dist(world[0], world[1])) else null
    mainHandler.post { overlay.update(pixels, cm) }
  }

  // MARK: - Capture (GL readback → JPEG)

  private fun doCapture(promise: Promise, frame: Frame, camera: Camera) {
    val w = viewportW
    val h = viewportH
    if (w <= 0 || h <= 0) {
      mainHandler.post { promise.reject("E_CAPTURE", "Empty viewport", null) }
      return
    }
    try {
      // Four bytes per pixel in RGBA order, matching the in-memory byte layout that ARGB_8888
      // copyPixelsFromBuffer expects.
      val buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
      GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf)
      buf.rewind()
      val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
      bmp.copyPixelsFromBuffer(buf)
      // glReadPixels is bottom-left origin; flip vertically for the file.
      val m = android.graphics.Matrix().apply { preScale(1f, -1f) }
      val flipped = Bitmap.createBitmap(bmp, 0, 0, w, h, m, false)
      bmp.recycle()

      val file = File(context.cacheDir, "plate-${System.currentTimeMillis()}.jpg")
      java.io.FileOutputStream(file).use { flipped.compress(Bitmap.CompressFormat.JPEG, 85, it) }
      flipped.recycle()

      val world = synchronized(pointsLock) { ArrayList(points) }
      val result = HashMap<String, Any>()
      result["uri"] = Uri.fromFile(file).toString()
      result["width"] = w
      result["height"] = h
      // Reflects depth support on the device, not which hit kind produced the points.
      result["method"] = if (depthOn) "depth" else "plane"
      if (world.size == 2) {
        val px = projectPoints(camera, world)
        if (px.size == 2) {
          // Points are normalised to 0..1 of the viewport and written only when both project in
          // front of the camera.
          result["points"] = px.map { mapOf("x" to (it[0] / w).coerceIn(0f, 1f).toDouble(), "y" to (it[1] / h).coerceIn(0f, 1f).toDouble()) }
        }
        result["diameterCm"] = roundCm(dist(world[0], world[1]))
      }
      // Centimetre grid (projected plane lines, cm per width, camera height)
      // computed fresh for this frame.
      metricGrid(frame, camera)?.let { result["grid"] = it }
      writeDebugDump()?.let { result["debug"] = it }
      // The outline has 36 vertices, converted from cm to metres on the rim plane. Vertices behind
      // the camera are dropped, and the rest are clamped to −0.5..1.5 so off-screen parts keep
      // their shape. Sizes are rounded to 0.1 cm and confidence to 0.01.
      lockedDish?.let { ld ->
        val outline = ld.outline(36).mapNotNull { p ->
          projectPoints(camera, listOf(floatArrayOf(p[0] / 100f, lockedDishPlaneY, p[1] / 100f)))
            .firstOrNull()
            ?.let { listOf((it[0] / w).coerceIn(-0.5f, 1.5f).toDouble(), (it[1] / h).coerceIn(-0.5f, 1.5f).toDouble()) }
        }
        val rimH = lockedRimH
        val isBowl = rimH > bowlRimCm
        result["dish"] = mapOf(
          "shape" to ld.shape,
          "kind" to if (isBowl) "bowl" else "plate",
          "wCm" to Math.round(ld.widthCm * 10.0) / 10.0,
          "hCm" to Math.round(ld.heightCm * 10.0) / 10.0,
          // Rim height for a bowl.
          "depthCm" to if (isBowl) Math.round(rimH * 10.0) / 10.0 else 0.0,
          "depthMethod" to lockedDepthMethod,
          "confidence" to Math.round(ld.coverage * 100.0) / 100.0,
          // Normalised outline of the locked dish in the captured frame.
          "outline" to outline
        )
      }
      // Both outcomes are delivered on the main thread.
      mainHandler.post { promise.resolve(result) }
    } catch (e: Exception) {
      mainHandler.post { promise.reject("E_CAPTURE", e.message ?: "capture failed", e) }
    }
  }

  // MARK: - Screen-space centimetre grid

  private class GridGeometry(
    val lines: List<FloatArray>, // [x1,y1,x2,y2] pixels
    val cmPerWidth: Double,
    val cameraHeight: Float
  )

  /** Grid lines spaced gridStepMeters apart on the table plane (lifted by
   *  plateLiftMeters): the plane under the viewport centre, or else the largest
   *  tracked horizontal plane. */
  private fun computeGrid(frame: Frame, camera: Camera): GridGeometry? {
    val w = viewportW.toFloat(); val h = viewportH.toFloat()
    if (w <= 0f || h <= 0f || camera.trackingState != TrackingState.TRACKING) return null
    var tableY: Float? = null
    // Prefer the plane under the viewport centre.
    for (hit in frame.hitTest(w / 2f, h / 2f)) {
      val t = hit.trackable
      if (t is Plane && t.type == Plane.Type.HORIZONTAL_UPWARD_FACING &&
        t.trackingState == TrackingState.TRACKING) {
        tableY = hit.hitPose.ty(); break
      }
    }
    if (tableY == null) {
      var bestArea = 0f
      for (p in session?.getAllTrackables(Plane::class.java) ?: emptyList<Plane>()) {
        if (p.type != Plane.Type.HORIZONTAL_UPWARD_FACING ||
          p.trackingState != TrackingState.TRACKING) continue
        val area = p.extentX * p.extentZ
        if (area > bestArea) { bestArea = area; tableY = p.centerPose.ty() }
      }
    }
    tableY ?: return null
    val planeY = tableY + plateLiftMeters
    val disp = camera.displayOrientedPose
    val camPos = floatArrayOf(disp.tx(), disp.ty(), disp.tz())
    val camHeight = camPos[1] - tableY
    if (camHeight < 0.1f || camHeight > 2.5f) return null

    val view = FloatArray(16); val proj = FloatArray(16); val vp = FloatArray(16); val inv = FloatArray(16)
    camera.getViewMatrix(view, 0)
    camera.getProjectionMatrix(proj, 0, 0.05f, 10f)
    Matrix.multiplyMM(vp, 0, proj, 0, view, 0)
    if (!Matrix.invertM(inv, 0, vp, 0)) return null

    /**
     * Zeroing Y and normalising by the X/Z length keeps ux a horizontal unit vector even when the
     * phone is tilted.
     */
    val right = disp.rotateVector(floatArrayOf(1f, 0f, 0f)).also { it[1] = 0f }
    val rl = sqrt(right[0] * right[0] + right[2] * right[2])
    val ux = if (rl < 1e-3f) floatArrayOf(1f, 0f, 0f) else floatArrayOf(right[0] / rl, 0f, right[2] / rl)
    val uv = floatArrayOf(-ux[2], 0f, ux[0])

    fun project(world: FloatArray): FloatArray? {
      val list = projectPoints(camera, listOf(world))
      return if (list.isEmpty()) null else list[0]
    }

    // Screen pixel + NDC depth → world point through the inverse view-projection.
    fun unproject(px: Float, py: Float, z: Float): FloatArray? {
      // Rays run from the near (z = −1) to the far (z = 1) clip plane and are intersected with
      // planeY. Parallel rays, hits behind the near point and hits more than 3 m from the camera
      // yield null.
      val ndc = floatArrayOf(px / w * 2f - 1f, 1f - py / h * 2f, z, 1f)
      val out = FloatArray(4)
      Matrix.multiplyMV(out, 0, inv, 0, ndc, 0)
      if (out[3] == 0f) return null
      return floatArrayOf(out[0] / out[3], out[1] / out[3], out[2] / out[3])
    }

    fun planeAt(px: Float, py: Float): FloatArray? {
      val near = unproject(px, py, -1f) ?: return null
      val far = unproject(px, py, 1f) ?: return null
      val dir = floatArrayOf(far[0] - near[0], far[1] - near[1], far[2] - near[2])
      if (abs(dir[1]) < 1e-6f) return null
      val t = (planeY - near[1]) / dir[1]
      if (t <= 0f) return null
      val hit = floatArrayOf(near[0] + dir[0] * t, planeY, near[2] + dir[2] * t)
      if (dist(hit, camPos) > 3f) return null
      return hit
    }
    fun onPlane(center: FloatArray, a: Float, b: Float) =
      floatArrayOf(center[0] + ux[0] * a + uv[0] * b, planeY, center[2] + ux[2] * a + uv[2] * b)

    val corners = ArrayList<FloatArray>(4)
    /**
     * All four screen corners must land on the plane, so a view that includes the horizon gives no
     * grid.
     */
    for (screenCorner in listOf(floatArrayOf(0f, 0f), floatArrayOf(w, 0f), floatArrayOf(0f, h), floatArrayOf(w, h))) {
      corners.add(planeAt(screenCorner[0], screenCorner[1]) ?: return null)
    }
    val center = planeAt(w / 2f, h / 2f) ?: return null
    var minA = Float.MAX_VALUE; var maxA = -Float.MAX_VALUE
    var minB = Float.MAX_VALUE; var maxB = -Float.MAX_VALUE
    for (p in corners) {
      val dx = p[0] - center[0]; val dz = p[2] - center[2]
      val a = dx * ux[0] + dz * ux[2]; val b = dx * uv[0] + dz * uv[2]
      minA = minOf(minA, a); maxA = maxOf(maxA, a); minB = minOf(minB, b); maxB = maxOf(maxB, b)
    }
    /**
     * If the visible patch spans 1.5 m or more along either axis, there is no grid.
     */
    if (maxA - minA >= 1.5f || maxB - minB >= 1.5f) return null

    val lines = ArrayList<FloatArray>()
    /**
     * Example: minA = −0.12 m gives ceil(−2.4) = −2, so lines sit at −0.10, −0.05, 0, 0.05 … up to
     * maxA.
     */
    var i = ceil(minA / gridStepMeters)
    while (i * gridStepMeters <= maxA) {
      val aw = i * gridStepMeters
      val ps = project(onPlane(center, aw, minB)); val pe = project(onPlane(center, aw, maxB))
      if (ps != null && pe != null) lines.add(floatArrayOf(ps[0], ps[1], pe[0], pe[1]))
      i += 1f
    }
    var j = ceil(minB / gridStepMeters)
    while (j * gridStepMeters <= maxB) {
      val bw = j * gridStepMeters
      val ps = project(onPlane(center, minA, bw)); val pe = project(onPlane(center, maxA, bw))
      if (ps != null && pe != null) lines.add(floatArrayOf(ps[0], ps[1], pe[0], pe[1]))
      j += 1f
    }
    /**
     * Fewer than four lines is treated as no grid.
     */
    if (lines.size < 4) return null

    /**
     * One horizontal centimetre at the centre is measured in pixels; with w = 1080 and 20 px per
     * cm, cmPerWidth is 54.0. Under 0.5 px it is reported as 0.
     */
    val p0 = project(center); val p1 = project(onPlane(center, 0.01f, 0f))
    val cmPerWidth =
      if (p0 == null || p1 == null) 0.0 else {
        val pxPerCm = hypot(p0[0] - p1[0], p0[1] - p1[1])
        if (pxPerCm > 0.5f) Math.round(w / pxPerCm * 10.0) / 10.0 else 0.0
      }
    return GridGeometry(lines, cmPerWidth, camHeight)
  }

  /** Normalised grid for the capture metadata. */
  private fun metricGrid(frame: Frame, camera: Camera): Map<String, Any>? {
    val g = computeGrid(frame, camera) ?: return null
    val vw = viewportW.toDouble(); val vh = viewportH.toDouble()
    return mapOf(
      "stepCm" to (gridStepMeters * 100f).toDouble(),
      "lines" to g.lines.map { l -> listOf(l[0] / vw, l[1] / vh, l[2] / vw, l[3] / vh) },
      "cmPerWidth" to g.cmPerWidth,
      "cameraCm" to (Math.round(g.cameraHeight * 1000.0) / 10.0),
      "liftCm" to (plateLiftMeters * 100f).toDouble()
    )
  }

  /** Table height: the plane under the viewport centre, else the largest
   *  tracked horizontal plane. */
  private fun tablePlaneY(frame: Frame): Float? {
    val w = viewportW.toFloat(); val h = viewportH.toFloat()
    if (w <= 0f || h <= 0f) return null
    for (hit in frame.hitTest(w / 2f, h / 2f)) {
      val t = hit.trackable
      if (t is Plane && t.type == Plane.Type.HORIZONTAL_UPWARD_FACING &&
        t.trackingState == TrackingState.TRACKING) return hit.hitPose.ty()
    }
    var bestArea = 0f
    var bestY: Float? = null
    for (p in session?.getAllTrackables(Plane::class.java) ?: emptyList<Plane>()) {
      if (p.type != Plane.Type.HORIZONTAL_UPWARD_FACING ||
        p.trackingState != TrackingState.TRACKING) continue
      val area = p.extentX * p.extentZ
      if (area > bestArea) { bestArea = area; bestY = p.centerPose.ty() }
    }
    return bestY
  }

  // MARK: - Dish detection

  /** Every third tracked frame, samples the camera luma and runs the dish
   *  detector on the background executor (one run at a time). */
  private fun scheduleDishDetection(frame: Frame, camera: Camera) {
    if (++frameCounter % 3 != 0) return // every third frame
    if (camera.trackingState != TrackingState.TRACKING) return
    if (!dishBusy.compareAndSet(false, true)) return
    val tableY = tablePlaneY(frame) ?: run { dishBusy.set(false); return }

    // Downsample the camera Y plane to about 320 px wide.
    val image = try { frame.acquireCameraImage() } catch (_: Exception) { dishBusy.set(false); return }
    val plane = image.planes[0]
    val fullW = image.width; val fullH = image.height
    // The Y plane is sampled every ds-th pixel without averaging: 640×480 gives ds 2 (320×240),
    // and 1920×1080 gives ds 6 (320×180).
    val ds = maxOf(1, fullW / 320)
    val dw = fullW / ds; val dh = fullH / ds
    val lum = IntArray(dw * dh)
    val buffer = plane.buffer
    val rowStride = plane.rowStride; val pixelStride = plane.pixelStride
    var idx = 0
    for (y in 0 until dh) {
      val rowBase = y * ds * rowStride
      for (x in 0 until dw) {
        lum[idx++] = buffer.get(rowBase + x * ds * pixelStride).toInt() and 0xFF
      }
    }
    // The image is closed on the GL thread, so only the copied lum array goes to the executor.
    image.close()

    // Intrinsics and the sensor pose (not the display-oriented pose) are read now, because they
    // match the camera image's pixel coordinates and the background task must not depend on ARCore
    // objects from this frame.
    val intrinsics = camera.imageIntrinsics
    val fl = intrinsics.focalLength
    val pp = intrinsics.principalPoint
    val camPose = camera.pose
    val camPos = floatArrayOf(camPose.tx(), camPose.ty(), camPose.tz())
    dishExecutor.execute {
      try {
        // Drop exclusion zones once they expire (15 s after a dish reset).
        if (dishDetector.exclusions.isNotEmpty() && SystemClock.uptimeMillis() > exclusionsExpireAt) {
          dishDetector.exclusions.clear()
        }
        val edges = edgePixels(lum, dw, dh, ds)
        // The camera's X/Z position, in cm, is passed to the rim selector.
        val camXZ = floatArrayOf(camPos[0] * 100f, camPos[2] * 100f)
        // Sweep the rim-height hypotheses: detect on each candidate rim plane
        // and feed every fit to the rim-height selector.
        val fits = ArrayList<DishFit?>()
        val candDebug = ArrayList<Map<String, Any>>()
        // Each hypothesis is a rim height in cm above the table. The first is detected with every
        // shape allowed and the rest as circles only.
        for (i in RimHeightSelector.HYPOTHESES.indices) {
          val h = RimHeightSelector.HYPOTHESES[i]
          val planeEdges = projectEdges(edges, fullW, fullH, fl[0], fl[1], pp[0], pp[1], camPose, camPos, tableY + h / 100f)
          val f = dishDetector.detect(planeEdges, circleOnly = i > 0)
          fits.add(f)
          rimSelector.push(i, f, camXZ)
          candDebug.add(mapOf(
            "h" to h,
            "points" to planeEdges.size,
            "fit" to (f?.let {
              mapOf(
                "shape" to it.shape,
                "cx" to it.cx,
                "cz" to it.cz,
                "a" to it.a,
                "b" to it.b,
                "theta" to it.theta,
                "rc" to it.rc,
                "coverage" to it.coverage
              )
            } ?: "null")
          ))
        }
        // Keep the latest frame and its projection context for the
        // capture-time debug dump.
        val pose16 = FloatArray(16)
        camPose.toMatrix(pose16, 0)
        lastLum = lum; lastLumW = dw; lastLumH = dh
        lastDebug = mapOf(
          "dw" to dw, "dh" to dh, "ds" to ds,
          "width" to fullW, "height" to fullH,
          "fx" to fl[0], "fy" to fl[1], "cx" to pp[0], "cy" to pp[1],
          "tableY" to tableY, "transform" to pose16.toList(),
          "platform" to "android", "edgePixels" to edges.size,
          "hypotheses" to candDebug, "lidar" to false
        )
        // Publish the tracker-smoothed pick, not the instantaneous best.
        var bestFit = fits[0]
        var bestH = RimHeightSelector.HYPOTHESES[0]
        var bestMethod = "assumed"
        if (bestFit == null || bestFit.shape == "circle") {
          val (pick, m) = rimSelector.choose()
          if (pick > 0) {
            val pickFit = fits[pick]
            if (pickFit != null) bestFit = pickFit
            bestH = RimHeightSelector.HYPOTHESES[pick]
            bestMethod = m
          }
        }
        // The tracker's output, which may be null, becomes the lock.
        val smoothed = dishTracker.update(bestFit)
        lockedDish = smoothed
        if (smoothed != null) {
          // Rim surface, rim height and method come from the chosen hypothesis;
          // they are only updated while a dish is locked.
          lockedDishPlaneY = tableY + bestH / 100f
          lockedRimH = bestH
          lockedDepthMethod = bestMethod
        }
        mainHandler.post { publishDish(smoothed) }
      } catch (_: Exception) {
      } finally {
        dishBusy.set(false)
      }
    }
  }

  /**
   * Runs on the main thread. The key rounds sizes to 0.2 cm (25.37 gives round(126.85)/5 = 25.4),
   * so jitter below that is not re-sent. Rim height enters the key only for bowls.
   */
  private fun publishDish(d: DishFit?) {
    // Bowl vs plate from the estimated rim height.
    val isBowl = d != null && lockedRimH > bowlRimCm
    val key = if (d == null) "none"
      else "${d.shape}:${Math.round(d.widthCm * 5f) / 5.0}:${Math.round(d.heightCm * 5f) / 5.0}:${if (isBowl) lockedRimH else 0f}"
    if (key == lastDishKey) return
    lastDishKey = key
    if (d != null) {
      onDish.invoke(
        mapOf(
          "locked" to true,
          "shape" to d.shape,
          "kind" to (if (isBowl) "bowl" else "plate"),
          "wCm" to Math.round(d.widthCm * 5f) / 5.0,
          "hCm" to Math.round(d.heightCm * 5f) / 5.0,
          "depthCm" to if (isBowl) lockedRimH.toDouble() else 0.0,
          "depthMethod" to lockedDepthMethod,
          "confidence" to d.coverage.toDouble()
        )
      )
    } else {
      // The outline is cleared here directly, without waiting for drawLockedDish, which stops
      // drawing once lockedDish is null.
      onDish.invoke(mapOf("locked" to false))
      // Clear the dish outline right away.
      overlay.updateDish(emptyList(), null)
    }
  }

  /** Sobel-magnitude edge pixels (histogram threshold + NMS), capped + subsampled. */
  private fun edgePixels(lum: IntArray, dw: Int, dh: Int, ds: Int): List<EdgePixel> {
    if (dw <= 4 || dh <= 4) return emptyList()
    val n = dw * dh
    val gx = IntArray(n); val gy = IntArray(n); val mag = IntArray(n)
    // One pass computes the gradients, their magnitude and a magnitude histogram.
    val hist = IntArray(2048)
    for (y in 1 until dh - 1) for (x in 1 until dw - 1) {
      val i = y * dw + x; val x0 = i - dw; val x1 = i + dw
      val sx = (lum[x0 + 1] + 2 * lum[i + 1] + lum[x1 + 1]) - (lum[x0 - 1] + 2 * lum[i - 1] + lum[x1 - 1])
      val sy = (lum[x1 - 1] + 2 * lum[x1] + lum[x1 + 1]) - (lum[x0 - 1] + 2 * lum[x0] + lum[x0 + 1])
      val m = abs(sx) + abs(sy)
      gx[i] = sx; gy[i] = sy; mag[i] = m
      hist[minOf(2047, m)]++
    }
    val interior = (dw - 2) * (dh - 2)
    var medianMag = 0
    var seen = 0
    // Walks the bins until half the interior pixels are counted. For 320×240 the interior is
    // 318×238 = 75684, so half is 37842, and 8% in the next loop is 6054.
    while (medianMag < hist.size && (seen + hist[medianMag]) < interior / 2) seen += hist[medianMag++]
    // Threshold at the top 8% of magnitudes, at least 40 and three times the median.
    var highMag = 2047
    var accumulated = 0
    var threshold = 40
    while (highMag >= 0) {
      accumulated += hist[highMag]
      if (accumulated >= interior * 8 / 100) { threshold = maxOf(40, highMag, medianMag * 3); break }
      highMag--
    }
    var edges = ArrayList<EdgePixel>(4096)
    for (y in 2 until dh - 2) for (x in 2 until dw - 2) {
      val i = y * dw + x; val m = mag[i]
      if (m < threshold) continue
      val horizontal = abs(gx[i]) >= abs(gy[i])
      if (horizontal) { if (m < mag[i - 1] || m < mag[i + 1]) continue }
      else if (m < mag[i - dw] || m < mag[i + dw]) continue
      // len is nonzero here, since m is at least 40.
      val len = sqrt((gx[i] * gx[i] + gy[i] * gy[i]).toFloat())
      edges.add(EdgePixel((x + 0.5f) * ds, (y + 0.5f) * ds, gx[i] / len * ds, gy[i] / len * ds))
    }
    // Example: 10000 edges give a step of 2.5, keeping indices 0, 2, 5, 7, 10 … for exactly 4000
    // edges.
    if (edges.size > 4000) { // evenly-spaced subsample
      val f = edges.size.toFloat() / 4000
      edges = ArrayList((0 until 4000).map { edges[(it * f).toInt()] })
    }
    return edges
  }

  /**
   * Builds a pinhole ray in camera axes (x right, y up, −z forward), rotates it to world space,
   * and intersects it with the plane at planeY. Only downward rays count. Hits more than 1.5 m
   * from the camera are dropped. The result is world X/Z in cm.
   */
  private fun projectPixel(
    px: Float, py: Float, fx: Float, fy: Float, cx: Float, cy: Float,
    pose: Pose, camPos: FloatArray, planeY: Float
  ): FloatArray? {
    val dir = pose.rotateVector(floatArrayOf((px - cx) / fx, -(py - cy) / fy, -1f))
    if (dir[1] >= -1e-4f) return null
    val t = (planeY - camPos[1]) / dir[1]
    if (t <= 0f) return null
    val wx = camPos[0] + dir[0] * t
    val wz = camPos[2] + dir[2] * t
    val hit = floatArrayOf(wx, planeY, wz)
    if (dist(hit, camPos) > 1.5f) return null
    return floatArrayOf(wx * 100f, wz * 100f)
  }

  /** Project edge pixels onto the plane at planeY in centimetres (table X/Z),
   *  with gradient direction and a weight. Edges 40 cm or more from the point
   *  under the image centre are dropped. */
  private fun projectEdges(
    pixels: List<EdgePixel>, iw: Int, ih: Int, fx: Float, fy: Float,
    cx: Float, cy: Float, pose: Pose, camPos: FloatArray, planeY: Float
  ): List<EdgePoint> {
    if (fx <= 0f || fy <= 0f) return emptyList()
    val camXZ = projectPixel(iw / 2f, ih / 2f, fx, fy, cx, cy, pose, camPos, planeY)
      ?: return emptyList()
    val out = ArrayList<EdgePoint>(pixels.size)
    for (pixel in pixels) {
      val p0 = projectPixel(pixel.px, pixel.py, fx, fy, cx, cy, pose, camPos, planeY) ?: continue
      if (DishDetector.dist(p0[0], p0[1], camXZ[0], camXZ[1]) >= 40f) continue
      val p1 = projectPixel(pixel.px + pixel.ux, pixel.py + pixel.uy, fx, fy, cx, cy, pose, camPos, planeY) ?: continue
      val tx = p1[0] - p0[0]; val ty = p1[1] - p0[1]
      val len = sqrt(tx * tx + ty * ty)
      if (len <= 1e-4f) continue
      out.add(EdgePoint(p0[0], p0[1], tx / len, ty / len, min(2f, max(DishDetector.TOL, len * 1.2f))))
    }
    return out
  }

  /** Write the last grayscale frame (JPEG) and its metadata (JSON) to the cache
   *  dir and return their file URIs. Added to the capture result as `debug`. */
  private fun writeDebugDump(): Map<String, String>? {
    val lum = lastLum ?: return null
    val meta = lastDebug ?: return null
    val w = lastLumW
    val h = lastLumH
    if (w <= 0 || h <= 0 || lum.size < w * h) return null
    try {
      val rgb = IntArray(w * h) { i ->
        val l = lum[i] and 0xFF
        (0xFF shl 24) or (l shl 16) or (l shl 8) or l
      }
      val bmp = Bitmap.createBitmap(rgb, w, h, Bitmap.Config.ARGB_8888)
      val stamp = System.currentTimeMillis()
      val img = File(context.cacheDir, "plate-debug-$stamp.jpg")
      java.io.FileOutputStream(img).use { bmp.compress(Bitmap.CompressFormat.JPEG, 80, it) }
      bmp.recycle()
      val json = File(context.cacheDir, "plate-debug-$stamp.json")
      json.writeText(org.json.JSONObject(meta).toString())
      return mapOf("imageUri" to Uri.fromFile(img).toString(), "metaUri" to Uri.fromFile(json).toString())
    } catch (_: Exception) {
      return null
    }
  }

  /**
   * Runs every GL frame. The outline has 64 vertices projected from the rim plane. Circles are
   * labelled "Ø width"; other shapes "width × height".
   */
  private fun drawLockedDish(camera: Camera) {
    val d = lockedDish ?: return
    val planeY = lockedDishPlaneY
    // Table-frame footprint → world (cm→m on the rim surface) → screen.
    val outline = d.outline(64).map { p -> floatArrayOf(p[0] / 100f, planeY, p[1] / 100f) }
    val screen = projectPoints(camera, outline)
    val unit = unitLabelValue
    var label = if (d.shape == "circle") "Ø ${MarkerOverlay.formatCm(d.widthCm)} $unit"
      else "${MarkerOverlay.formatCm(d.widthCm)} × ${MarkerOverlay.formatCm(d.heightCm)} $unit"
    // Bowls: append the estimated rim height.
    val rimH = lockedRimH
    if (rimH > bowlRimCm) label += " · $depthLabel ${MarkerOverlay.formatCm(rimH)} $unit"
    mainHandler.post { overlay.updateDish(screen, label) }
  }

  // MARK: - Events

  private fun emitTracking(state: String, message: String?) {
    val map = HashMap<String, Any>()
    map["state"] = state
    map["planeFound"] = planeFound
    map["method"] = if (depthOn) "depth" else "plane"
    if (message != null) map["message"] = message
    mainHandler.post { onTracking.invoke(map) }
  }

  /**
   * Clearing the overlay here, on the main thread, shows the effect of a reset or undo at once,
   * even while paused and no frames run.
   */
  private fun emitMeasure(miss: Boolean) {
    val world = synchronized(pointsLock) { ArrayList(points) }
    val map = HashMap<String, Any>()
    map["count"] = world.size
    map["miss"] = miss
    map["method"] = if (depthOn) "depth" else "plane"
    if (world.size == 2) map["diameterCm"] = roundCm(dist(world[0], world[1]))
    mainHandler.post {
      onMeasure.invoke(map)
      if (world.isEmpty()) overlay.update(emptyList(), null)
    }
  }

  /**
   * Metres to centimetres with one decimal: 0.2347 m gives round(234.7) = 235, i.e. 23.5.
   */
  private fun roundCm(m: Float): Double = Math.round(m * 1000.0) / 10.0
}
