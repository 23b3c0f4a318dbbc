// Stand-in for ML Kit pose detection (com.google.mlkit:pose-detection, not served). The detector
// reports the pose that the camera frame shows: each landmark's pixel position in the frame
// turned upright by the InputImage's rotation, with its in-frame likelihood; an empty pose when
// no one is in the frame.
package com.google.mlkit.vision.pose

import android.graphics.PointF
import androidx.camera.lifecycle.SimulatedCameras
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions

class PoseLandmark(val landmarkType: Int, val position: PointF, val inFrameLikelihood: Float)

class Pose(val allPoseLandmarks: List<PoseLandmark>) {
  fun getPoseLandmark(landmarkType: Int): PoseLandmark? = allPoseLandmarks.firstOrNull { it.landmarkType == landmarkType }
}

class PoseDetector internal constructor() {
  fun process(image: InputImage): Task<Pose> {
    val frame = image.mediaImage
    val shown = (frame as? SimulatedCameras.Frame)?.landmarks ?: emptyMap()
    val w = frame.width.toFloat()
    val h = frame.height.toFloat()
    val landmarks = shown.map { (type, p) ->
      val (x, y) = when (image.rotationDegrees) {
        90 -> h - p[1] to p[0]
        180 -> w - p[0] to h - p[1]
        270 -> p[1] to w - p[0]
        else -> p[0] to p[1]
      }
      PoseLandmark(type, PointF(x, y), p[2])
    }
    return Tasks.forResult(Pose(landmarks))
  }

  fun close() {}
}

object PoseDetection {
  fun getClient(options: PoseDetectorOptions) = PoseDetector()
}
