// Stand-in for ARCore's Pose: a translation and a rotation quaternion [x, y, z, w].
package com.google.ar.core

class Pose(private val translation: FloatArray, private val rotation: FloatArray) {
  fun tx() = translation[0]
  fun ty() = translation[1]
  fun tz() = translation[2]

  fun rotateVector(v: FloatArray): FloatArray {
    val (x, y, z, w) = rotation
    // v' = v + 2w (q x v) + 2 q x (q x v)
    val cx = y * v[2] - z * v[1]
    val cy = z * v[0] - x * v[2]
    val cz = x * v[1] - y * v[0]
    return floatArrayOf(
      v[0] + 2f * (w * cx + y * cz - z * cy),
      v[1] + 2f * (w * cy + z * cx - x * cz),
      v[2] + 2f * (w * cz + x * cy - y * cx)
    )
  }

  /** Column-major 4x4 matrix from this pose's frame to world. */
  fun toMatrix(dest: FloatArray, offset: Int) {
    val (x, y, z, w) = rotation
    val m = floatArrayOf(
      1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0f,
      2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0f,
      2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0f,
      translation[0], translation[1], translation[2], 1f
    )
    m.copyInto(dest, offset)
  }

  companion object {
    @JvmField val IDENTITY = Pose(floatArrayOf(0f, 0f, 0f), floatArrayOf(0f, 0f, 0f, 1f))
  }
}
