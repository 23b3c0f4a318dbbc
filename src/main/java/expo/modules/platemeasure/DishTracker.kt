package expo.modules.platemeasure

import kotlin.math.abs
import kotlin.math.max

/**
 * Hysteresis lock over per-frame dish fits.
 *  - With nothing locked, a candidate locks once the last 3 fits all agree with it.
 *  - While locked, a matching fit is blended into the lock; a DIFFERENT object must persist
 *    for 4 consecutive frames before the lock switches to it.
 *  - Only after 8 consecutive missed frames does the lock clear (highlight disappears).
 * Returns the currently locked fit (or null).
 */
class DishTracker {
  var locked: DishFit? = null
    private set

  private var missStreak = 0
  private val history = ArrayList<DishFit>()

  fun reset() {
    history.clear()
    locked = null
    missStreak = 0
  }

  fun update(fit: DishFit?): DishFit? {
    if (fit == null) {
      // A miss clears history, so lock and switch candidates must appear on consecutive frames.
      missStreak += 1
      history.clear()
      if (missStreak >= 8) locked = null
      return locked
    }
    missStreak = 0

    val cur = locked
    if (cur == null) {
      // No lock yet: lock once the last three candidates agree.
      history.add(fit)
      if (history.size > 3) history.removeAt(0)
      // Every entry is compared with the newest fit, which is itself in history.
      if (history.size == 3 && history.all { same(it, fit) }) {
        locked = fit
        history.clear()
      }
      return locked
    }

    if (same(cur, fit)) {
      // Same candidate: locked — adjust (smooth) its position/size toward this measurement.
      locked = blend(cur, fit)
      // A matching frame discards any pending switch candidates.
      history.clear()
      return locked
    }

    // Different candidate: visual hysteresis — must persist for a few frames before the lock jumps.
    history.add(fit)
    // Older entries from another object block the switch until the 6-entry cap evicts them.
    if (history.size >= 4 && history.all { same(it, fit) }) {
      locked = fit
      history.clear()
      return locked
    }
    if (history.size > 6) history.removeAt(0)
    return locked
  }

  companion object {
    /** Same object if same shape and similar position and size. */
    fun same(a: DishFit, b: DishFit): Boolean =
      a.shape == b.shape &&
        DishDetector.dist(a.cx, a.cz, b.cx, b.cz) < 1.5f &&
        abs(a.a - b.a) < 0.7f && abs(a.b - b.b) < 0.7f

    private fun blend(old: DishFit, new: DishFit): DishFit {
      // Moves 30% toward the new fit, so cx 10 → 20 becomes 13. Coverage keeps the larger value.
      val k = 0.3f
      return DishFit(
        new.shape,
        old.cx + (new.cx - old.cx) * k,
        old.cz + (new.cz - old.cz) * k,
        old.a + (new.a - old.a) * k,
        old.b + (new.b - old.b) * k,
        new.theta, new.rc,
        max(old.coverage, new.coverage)
      )
    }
  }
}
