// Stand-in for ML Kit's PoseDetectorOptions (not served).
package com.google.mlkit.vision.pose.defaults

/**
 * This stub drops the mode it is given; ML Kit's options keep it for the detector.
 */
class PoseDetectorOptions private constructor(detectorMode: Int) {
  class Builder {
    private var mode = STREAM_MODE
    fun setDetectorMode(mode: Int) = apply { this.mode = mode }
    fun build() = PoseDetectorOptions(mode)
  }

  companion object {
    const val STREAM_MODE = 1
  }
}
