package expo.modules.posecamera

import kotlin.math.abs

// Pure pose-coordinate math: MLKit landmark index → canonical keypoint
// order, rotation normalization, and un-rotation of normalized
// coordinates.
object PoseMapping {
    // MLKit (33-point) landmark index for each of the 13 canonical
    // keypoints: head=0, shoulders, elbows, wrists, hips, knees, ankles.
    // (23/24 = hips; 11/12 = shoulders.)
    val MLKIT_INDEX = intArrayOf(0, 11, 12, 13, 14, 15, 16, 23, 24, 25, 26, 27, 28)

    // Snap a rotation to the nearest of 0/90/180/270.
    fun normalizedRotation(r: Int): Int {
        // Maps any input into 0..359, e.g. -90 → 270.
        val m = ((r % 360) + 360) % 360
        // Ties resolve to the earlier entry, e.g. 45 → 0.
        return (listOf(0, 90, 180, 270, 360).minByOrNull { abs(it - m) } ?: 0) % 360
    }

    // Un-rotate normalized coordinates by the given rotation.
    fun unrotate(u: Double, v: Double, rotation: Int): Pair<Double, Double> =
        when (rotation) {
            // (0.2, 0.7) at 90 gives (0.7, 0.8).
            90 -> Pair(v, 1 - u)
            180 -> Pair(1 - u, 1 - v)
            270 -> Pair(1 - v, u)
            else -> Pair(u, v)
        }
}
