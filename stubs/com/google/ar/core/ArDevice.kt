// The AR device that ARCore's stand-in reads: what its camera and motion tracking see, set by the
// run or test. ARCore itself is a thin layer over a phone's native libraries, camera and sensors.
package com.google.ar.core

object ArDevice {
  /** The camera's pose in world space (y up; the camera looks along its -z). */
  @Volatile var cameraPose = Pose.IDENTITY
  @Volatile var trackingState = TrackingState.TRACKING
  @Volatile var trackingFailureReason = TrackingFailureReason.NONE
  @Volatile var imageWidth = 640
  @Volatile var imageHeight = 480
  @Volatile var focalLength = floatArrayOf(500f, 500f)
  @Volatile var principalPoint = floatArrayOf(320f, 240f)
  /** The camera's grey image, imageWidth x imageHeight bytes; null before the first image. */
  @Volatile var greyImage: ByteArray? = null
  @Volatile var depthSupported = false
  val planes = java.util.concurrent.CopyOnWriteArrayList<Plane>()
  /** Sessions created and not yet closed: each holds the camera and native tracking memory. */
  val openSessions = java.util.concurrent.atomic.AtomicInteger()

  /** A tracking device looking at nothing, with no install requested. */
  fun reset() {
    cameraPose = Pose.IDENTITY
    trackingState = TrackingState.TRACKING
    trackingFailureReason = TrackingFailureReason.NONE
    imageWidth = 640; imageHeight = 480
    focalLength = floatArrayOf(500f, 500f); principalPoint = floatArrayOf(320f, 240f)
    greyImage = null
    depthSupported = false
    planes.clear()
    openSessions.set(0)
    ArCoreApk.getInstance().installRequested = false
  }
}
