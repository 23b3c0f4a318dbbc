/*
 * Exposes an Expo native module named RawStepCounter that gives JavaScript a one-time reading of
 * the Android step counter sensor, starts a periodic background worker, and saves or reads
 * step-log samples through StepSampler. getCumulativeSteps registers a listener and a 3-second
 * timeout on the main looper, and a shared AtomicBoolean lets only the first of them unregister
 * and resolve the promise. Failures resolve null or false instead of rejecting.
 */
package expo.modules.rawstepcounter

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class RawStepCounterModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("RawStepCounter")

    // Returns { steps: Double, bootCount: Int } from the raw TYPE_STEP_COUNTER sensor.
    // steps = cumulative steps reported by the sensor.
    // bootCount = number of reboots from Settings.Global (-1 if unavailable).
    // Returns null if the sensor is unavailable or no reading arrives within 3 seconds.
    AsyncFunction("getCumulativeSteps") { promise: Promise ->
      val ctx = appContext.reactContext
      val sm = ctx?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
      val sensor = sm?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

      // A missing context, service or sensor gives the same null result as a timeout.
      if (ctx == null || sm == null || sensor == null) {
        promise.resolve(null)
        return@AsyncFunction
      }

      // Sensor events and the timeout both run on the main thread, and the flag ensures the
      // promise is resolved only once.
      val handler = Handler(Looper.getMainLooper())
      val done = AtomicBoolean(false)
      val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
          // Events that arrive before unregistering takes effect are dropped here.
          if (!done.compareAndSet(false, true)) return
          sm.unregisterListener(this)
          // values[0] is the running total, which Android resets on reboot, so the boot count lets
          // callers tell totals from different boots apart.
          val steps = event.values[0].toDouble()
          val bootCount = try {
            Settings.Global.getInt(ctx.contentResolver, Settings.Global.BOOT_COUNT)
          } catch (_: Exception) {
            -1
          }
          promise.resolve(mapOf("steps" to steps, "bootCount" to bootCount))
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
      }

      sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL, handler)
      // If no event arrives within 3000 ms, this resolves null. If an event arrives first, the
      // flag is already set and this does nothing.
      handler.postDelayed({
        if (done.compareAndSet(false, true)) {
          sm.unregisterListener(listener)
          promise.resolve(null)
        }
      }, 3000L)
    }

    // Schedules the 15-min pedometer sampler with WorkManager (idempotent).
    Function("startBackgroundLog") {
      val ctx = appContext.reactContext?.applicationContext ?: return@Function false
      try {
        // Fifteen minutes is WorkManager's shortest allowed interval for periodic work.
        val req = PeriodicWorkRequest.Builder(StepLogWorker::class.java, 15, TimeUnit.MINUTES).build()
        // KEEP leaves existing work with this name in place, so repeated calls do not reset its
        // schedule.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
          "upstep-step-log",
          ExistingPeriodicWorkPolicy.KEEP,
          req
        )
        true
      } catch (_: Exception) {
        false
      }
    }

    // Persists one step-log sample immediately. Off the
    // main thread; never throws into JS.
    AsyncFunction("sampleStepLog") { promise: Promise ->
      val ctx = appContext.reactContext?.applicationContext
      if (ctx == null) { promise.resolve(null); return@AsyncFunction }
      thread(name = "upstep-step-log") {
        try { promise.resolve(StepSampler.sample(ctx)) }
        catch (_: Exception) { promise.resolve(null) }
      }
    }

    // Reads the stored step-log rows.
    AsyncFunction("getStepLog") { promise: Promise ->
      val ctx = appContext.reactContext?.applicationContext
      if (ctx == null) { promise.resolve(null); return@AsyncFunction }
      // Unlike sampleStepLog, this read runs on the async function's own thread and does not start
      // a new one.
      try { promise.resolve(StepSampler.read(ctx)) }
      catch (_: Exception) { promise.resolve(null) }
    }
  }
}
