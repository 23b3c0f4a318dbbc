/*
 * Unit tests of the dish geometry with no camera involved. DishDetector has to find circles, ovals
 * and rounded rectangles from edge points carrying unit outward normals, and reject filled
 * patterns and excluded dishes. DishTracker has to lock, blend, switch and clear over successive
 * frames. RimHeightSelector chooses between an assumed height and parallax, and DishFit outlines
 * and MarkerOverlay labels are checked against worked values.
 */
package expo.modules.platemeasure

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class DishRulesTest {
  /** Edge points on an outline given by its point and outward normal at angle t. */
  private fun outline(n: Int = 360, at: (Float) -> Pair<FloatArray, FloatArray>) = (0 until n).map { i ->
    val (p, nrm) = at(i * 2f * PI.toFloat() / n)
    // The normal is scaled to unit length, so the shape helpers may pass any outward gradient.
    val l = hypot(nrm[0], nrm[1])
    EdgePoint(p[0], p[1], nrm[0] / l, nrm[1] / l)
  }

  private fun circle(cx: Float, cz: Float, r: Float) =
    outline { t -> floatArrayOf(cx + r * cos(t), cz + r * sin(t)) to floatArrayOf(cos(t), sin(t)) }

  /**
   * (cos t / a, sin t / b) is the gradient of the ellipse equation at that point, so it points
   * outward but is not unit length.
   */
  private fun oval(a: Float, b: Float) =
    outline { t -> floatArrayOf(a * cos(t), b * sin(t)) to floatArrayOf(cos(t) / a, sin(t) / b) }

  /**
   * Positional arguments as used in these tests are the shape, the centre x and z, the two
   * half-sizes, the angle and the corner radius. Here that is a 28 × 20 rectangle with 3-unit
   * corners, sampled at 400 outline points with normals taken from rectNormal.
   */
  private fun roundedRect(hx: Float, hy: Float, rc: Float) = DishFit("rect", 0f, 0f, hx, hy, 0f, rc, 0f).let { f ->
    f.outline(400).map { p ->
      val n = DishDetector.rectNormal(p[0], p[1], f)
      val l = hypot(n[0], n[1])
      EdgePoint(p[0], p[1], n[0] / l, n[1] / l)
    }
  }

  @Test fun detectorFindsEachShapeWithItsSize() {
    val c = DishDetector().detect(circle(5f, -3f, 12f))!!
    assertEquals("circle", c.shape)
    // widthCm is the full diameter: radius 12 gives 24.
    assertEquals(24f, c.widthCm, 0.3f); assertEquals(5f, c.cx, 0.3f); assertEquals(-3f, c.cz, 0.3f)
    assertTrue(c.coverage >= DishDetector.MIN_COVERAGE)

    val o = DishDetector().detect(oval(14f, 9f))!!
    assertEquals("oval", o.shape)
    // Width and height are full axes: 2 × 14 and 2 × 9.
    assertEquals(28f, o.widthCm, 0.5f); assertEquals(18f, o.heightCm, 0.5f)

    val r = DishDetector().detect(roundedRect(14f, 10f, 3f))!!
    assertEquals("rect", r.shape)
    // The test does not fix which of width and height is the long side, so it compares max and
    // min.
    assertEquals(28f, maxOf(r.widthCm, r.heightCm), 1f); assertEquals(20f, minOf(r.widthCm, r.heightCm), 1f)

    // circleOnly leaves the oval alone.
    assertNull(DishDetector().detect(oval(14f, 9f), circleOnly = true))
  }

  @Test fun filledOutlinesAndExcludedDishesGiveNoDish() {
    // Twenty-nine concentric circles with radii 0.8 to 12 fill a disc with edges, and the detector
    // has to return no dish for them.
    val filled = (2..30).flatMap { circle(0f, 0f, it * 0.4f) }
    assertNull(DishDetector().detect(filled))

    val detector = DishDetector()
    val plate = detector.detect(circle(0f, 0f, 12f))!!
    detector.exclusions.add(plate)
    // A near copy of the excluded plate, 0.5 off and 0.2 larger, is rejected. A circle at x = 30
    // is still found.
    assertNull(detector.detect(circle(0.5f, 0f, 12.2f)))
    assertEquals("circle", detector.detect(circle(30f, 0f, 9f))?.shape)
  }

  /**
   * A circle of radius `a` centred at (cx, 0), unless another shape is given.
   */
  private fun fit(cx: Float, a: Float = 12f, shape: String = "circle") = DishFit(shape, cx, 0f, a, a, 0f, 0f, 0.9f)

  @Test fun trackerLocksSwitchesBlendsAndClears() {
    val t = DishTracker()
    // The first two fits disagree and give no lock, and the miss that follows restarts the count.
    assertNull(t.update(fit(0f))); assertNull(t.update(fit(0.5f)))
    assertNull(t.update(null))
    assertNull(t.update(fit(0f))); assertNull(t.update(fit(0f)))
    // The third agreeing fit after the miss locks, at that fit's own centre rather than an
    // average.
    val locked = t.update(fit(0.2f))!!
    assertEquals(0.2f, locked.cx)
    // A matching fit moves the lock 30% toward it.
    assertEquals(0.2f + 0.3f, t.update(fit(1.2f))!!.cx, 1e-5f)
    // Another dish takes over after four agreeing frames.
    repeat(3) { assertEquals(0.5f, t.update(fit(20f))!!.cx, 1e-5f) }
    assertEquals(20f, t.update(fit(20f))!!.cx)
    // Seven misses keep the lock in place, and the eighth clears it.
    repeat(7) { assertEquals(20f, t.update(null)!!.cx) }
    assertNull(t.update(null))
  }

  @Test fun rimHeightIsAssumedWithoutCameraTravelAndParallaxWhenARaisedOneClearlyWins() {
    val still = RimHeightSelector()
    // The camera never moves here, so hypothesis 0 is chosen and reported as assumed.
    repeat(6) { i ->
      still.push(0, fit(i * 2f), floatArrayOf(0f, 0f))
      still.push(1, fit(0f), floatArrayOf(0f, 0f))
    }
    assertEquals(0 to "assumed", still.choose())

    val moving = RimHeightSelector()
    repeat(6) { i ->
      val cam = floatArrayOf(i * 2f, 0f)
      moving.push(0, fit(i * 1f), cam)
      moving.push(1, fit(i * 0.1f, 10f), cam)
      moving.push(2, fit(i * 0.05f, 9f, shape = "oval"), cam)
    }
    // Only fits of the default's shape compete, and a miss clears a hypothesis.
    assertEquals(1 to "parallax", moving.choose())
    // A null fit for hypothesis 1 drops it, and the choice falls back to hypothesis 0 as assumed.
    moving.push(1, null, floatArrayOf(0f, 0f))
    assertEquals(0 to "assumed", moving.choose())
  }

  @Test fun outlineAndCentimetreLabels() {
    val ellipse = DishFit("oval", 1f, 2f, 10f, 5f, (PI / 2).toFloat(), 0f, 0f).outline(4)
    // Turned by π/2, the 10 semi-axis lies along z, so the first point is (1, 2 + 10). The 5
    // semi-axis then points to −x, so the second point is (1 − 5, 2).
    assertEquals(1f, ellipse[0][0], 1e-4f); assertEquals(12f, ellipse[0][1], 1e-4f)
    assertEquals(-4f, ellipse[1][0], 1e-4f); assertEquals(2f, ellipse[1][1], 1e-4f)
    val rect = DishFit("rect", 0f, 0f, 14f, 10f, 0f, 3f, 0f)
    // Every outline point has to lie on the zero level of roundedRectSDF, within 1e-3.
    for (p in rect.outline(36)) assertEquals(0f, DishDetector.roundedRectSDF(p[0], p[1], 14f, 10f, 3f), 1e-3f)
    // Labels round to the nearest half centimetre and drop a trailing .0: 23.8 becomes 24, 24.3
    // becomes 24.5 and 7.1 becomes 7.
    assertEquals(listOf("24", "24.5", "7"), listOf(23.8f, 24.3f, 7.1f).map { MarkerOverlay.formatCm(it) })
  }
}
