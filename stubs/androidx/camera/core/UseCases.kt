// Stand-in for CameraX's use cases (androidx.camera.core): CameraX is served, but binding a camera
// and streaming its frames needs a camera device, which this machine lacks. The frames come from
// SimulatedCameras instead.
package androidx.camera.core

import android.media.Image
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.SimulatedCameras
import java.util.concurrent.Executor

class CameraSelector private constructor(val lensFacing: Int) {
  companion object {
    const val LENS_FACING_FRONT = 0
    const val LENS_FACING_BACK = 1
    @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
    @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
  }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
  interface SurfaceProvider

  /** The preview shows nothing here: there is no camera to stream from. */
  fun setSurfaceProvider(provider: SurfaceProvider?) {}

  class Builder {
    fun build() = Preview()
  }
}

interface ImageInfo {
  val timestamp: Long
  val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
  val width: Int
  val height: Int
  val imageInfo: ImageInfo
  val image: Image?
  override fun close()
}

/** Delivers the bound camera's frames to the analyzer one at a time, the next after the last is closed. */
class ImageAnalysis private constructor() : UseCase() {
  fun interface Analyzer {
    fun analyze(image: ImageProxy)
  }

  private var analyzer: Analyzer? = null
  private var executor: Executor? = null
  private var inFlight = false
  internal var lens: Int? = null

  @Synchronized fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
    this.executor = executor
    this.analyzer = analyzer
    pump()
  }

  @Synchronized fun clearAnalyzer() {
    analyzer = null
  }

  internal fun pump() {
    val (run, task) = synchronized(this) {
      val a = analyzer ?: return
      val ex = executor ?: return
      val lensFacing = lens ?: return
      if (inFlight) return
      val frame = SimulatedCameras.next(lensFacing) ?: return
      inFlight = true
      val proxy = FrameProxy(frame) {
        synchronized(this) { inFlight = false }
        pump()
      }
      ex to Runnable { a.analyze(proxy) }
    }
    run.execute(task)
  }

  private class FrameProxy(private val frame: SimulatedCameras.Frame, private val onClose: () -> Unit) : ImageProxy {
    private var closed = false
    override val width get() = frame.width
    override val height get() = frame.height
    override val imageInfo = object : ImageInfo {
      override val timestamp get() = frame.timestamp
      override val rotationDegrees get() = frame.rotationDegrees
    }
    override val image: Image get() = frame
    override fun close() {
      if (closed) return
      closed = true
      onClose()
    }
  }

  class Builder {
    fun setResolutionSelector(selector: ResolutionSelector) = this
    fun setBackpressureStrategy(strategy: Int) = this
    fun setTargetRotation(rotation: Int) = this
    fun build() = ImageAnalysis()
  }

  companion object {
    const val STRATEGY_KEEP_ONLY_LATEST = 0
  }
}

