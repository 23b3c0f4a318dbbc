package expo.modules.platemeasure

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * A fitted dish outline: an ellipse (circle/oval) or, for "rect", a rounded rectangle.
 * [a] and [b] are HALF-axes in cm.
 */
class DishFit(
  val shape: String,
  var cx: Float,
  var cz: Float,
  var a: Float,
  var b: Float,
  val theta: Float,
  val rc: Float,
  var coverage: Float
) {
  /**
   * a and b are half-axes, so a = 3 cm gives a width of 6 cm.
   */
  val widthCm: Float get() = a * 2f
  val heightCm: Float get() = b * 2f

  fun outline(n: Int): List<FloatArray> {
    val out = ArrayList<FloatArray>(n)
    val ct = cos(theta); val st = sin(theta)
    for (i in 0 until n) {
      // For n = 4 the angles are 0, π/2, π and 3π/2.
      val ang = i.toFloat() / n * 2f * PI.toFloat()
      val ca = cos(ang)
      val sa = sin(ang)
      val lx: Float; val lz: Float
      if (shape == "rect") {
        // The rounded-rect corner lies at most √2·max(a, b) from the centre, so 1.5× brackets the
        // boundary. 24 halvings shrink the interval to r/2²⁴.
        var r = max(a, b) * 1.5f
        var lo = 0f; var hi = r
        // Bisect along the ray for the rounded-rect boundary (SDF sign change).
        repeat(24) {
          val m = (lo + hi) / 2f
          if (DishDetector.roundedRectSDF(ca * m, sa * m, a, b, rc) < 0f) lo = m else hi = m
        }
        r = lo
        lx = ca * r; lz = sa * r
      } else {
        lx = a * ca; lz = b * sa
      }
      // Rotates the local point by theta, then translates it by the centre.
      out.add(floatArrayOf(cx + lx * ct - lz * st, cz + lx * st + lz * ct))
    }
    return out
  }
}
