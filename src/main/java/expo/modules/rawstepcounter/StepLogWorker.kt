package expo.modules.rawstepcounter

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * WorkManager job that takes one more counter reading on each run and appends
 * it to the same sample log the app-foreground path uses (see StepSampler).
 * A failed sample is ignored; the job always reports success.
 */
class StepLogWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
  /**
   * Any exception from sampling, including JSONException, is swallowed, so every run reports
   * success and WorkManager never retries it.
   */
  override fun doWork(): Result {
    try {
      StepSampler.sample(applicationContext)
    } catch (_: Exception) {
    }
    return Result.success()
  }
}
