// The camera device that CameraX's stand-in binds: a back and a front lens, and the frames each
// one sees, set by the run or test. A frame shows people as pose landmarks in its buffer's
// pixels, which the pose detector's stand-in reads.
package androidx.camera.lifecycle

import android.media.Image
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArraySet

object SimulatedCameras {
  /** One camera frame: its buffer size, sensor rotation, timestamp (ns) and the landmarks it shows. */
  class Frame(
    private val w: Int,
    private val h: Int,
    val rotationDegrees: Int,
    private val timestampNs: Long,
    /** Landmark type -> [x, y, inFrameLikelihood], x and y in buffer pixels. */
    val landmarks: Map<Int, FloatArray> = emptyMap()
  ) : Image() {
    override fun getFormat() = 35 // YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = timestampNs
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = emptyArray()
    override fun close() {}
  }

  val lenses = setOf(CameraSelector.LENS_FACING_BACK, CameraSelector.LENS_FACING_FRONT)
  internal val bound = CopyOnWriteArraySet<ImageAnalysis>()
  private val frames = HashMap<Int, ConcurrentLinkedQueue<Frame>>()

  /** The camera facing [lens] sees [frame] next. */
  fun show(lens: Int, frame: Frame) {
    queue(lens).add(frame)
    for (analysis in bound) analysis.pump()
  }

  /** A device that has shown nothing and has nothing bound. */
  fun reset() {
    bound.clear()
    synchronized(this) { frames.clear() }
  }

  internal fun next(lens: Int): Frame? = queue(lens).poll()

  @Synchronized private fun queue(lens: Int) = frames.getOrPut(lens) { ConcurrentLinkedQueue() }
}
