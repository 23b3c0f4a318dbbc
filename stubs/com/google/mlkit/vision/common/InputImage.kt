// Stand-in for ML Kit's InputImage (com.google.mlkit, not served): a camera image and the
// clockwise rotation that turns it upright.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image, val rotationDegrees: Int) {
  companion object {
    @JvmStatic fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image, rotationDegrees)
  }
}
