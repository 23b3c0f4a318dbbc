// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle): binds the simulated
// camera that the selector names; binding a camera the device lacks fails, as CameraX does.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {

  /**
   * The owner's lifecycle is ignored here, so frames flow as soon as this binds, whereas CameraX
   * opens the camera only once the owner is started. It also returns the selector, not a Camera.
   */
  fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Any {
    require(selector.lensFacing in SimulatedCameras.lenses) { "No available camera can be found" }
    for (useCase in useCases) {
      if (useCase is ImageAnalysis) {
        useCase.lens = selector.lensFacing
        SimulatedCameras.bound.add(useCase)
        useCase.pump()
      }
    }
    return selector
  }

  fun unbind(vararg useCases: UseCase) {
    for (useCase in useCases) {
      if (useCase is ImageAnalysis) {
        useCase.lens = null
        SimulatedCameras.bound.remove(useCase)
      }
    }
  }

  companion object {
    private val instance = ProcessCameraProvider()

    @JvmStatic fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
      object : ListenableFuture<ProcessCameraProvider> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        override fun cancel(mayInterruptIfRunning: Boolean) = false
        override fun isCancelled() = false
        override fun isDone() = true
        override fun get() = instance
        override fun get(timeout: Long, unit: TimeUnit) = instance
      }
  }
}
