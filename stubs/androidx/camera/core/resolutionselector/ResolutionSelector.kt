// Stand-in for CameraX's resolution selection (androidx.camera.core.resolutionselector): the
// simulated camera's frames come in the size they were given.
package androidx.camera.core.resolutionselector

import android.util.Size

class ResolutionStrategy(boundSize: Size, fallbackRule: Int) {
  companion object {
    const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
  }
}

class ResolutionSelector private constructor(resolutionStrategy: ResolutionStrategy?) {
  class Builder {
    private var strategy: ResolutionStrategy? = null
    fun setResolutionStrategy(strategy: ResolutionStrategy) = apply { this.strategy = strategy }
    fun build() = ResolutionSelector(strategy)
  }
}
