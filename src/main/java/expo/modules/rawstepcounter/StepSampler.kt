package expo.modules.rawstepcounter

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Step-count history. Each sample takes a ONE-SHOT TYPE_STEP_COUNTER reading
 * (registered with SENSOR_DELAY_NORMAL) and appends `{at, counter, boot, bootAt}`
 * to a bounded SharedPreferences log.
 */
object StepSampler {
  private const val PREFS = "upstep_step_log"
  private const val KEY = "samples"
  // Samples older than 16 days are dropped from the log.
  private const val MAX_AGE_MS = 16L * 24 * 3600 * 1000
  private const val MAX_SAMPLES = 4000
  // An unchanged reading within this gap of the last row is not appended again.
  private const val MIN_GAP_MS = 60_000L
  // Timeout for a single one-shot step-sensor reading.
  private const val SENSOR_TIMEOUT_S = 5L

  /**
   * Serialises load, modify and save between the worker and foreground callers in this process, so
   * one caller's append can't overwrite another's.
   */
  private val lock = Any()

  /**
   * True when READING the step counter is allowed. On API 29+ the counter is
   * gated by the runtime ACTIVITY_RECOGNITION permission. Below 29 there is no
   * runtime permission, so it's always readable.
   */
  fun hasPermission(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) ==
        PackageManager.PERMISSION_GRANTED
    } else {
      true
    }

  /**
   * One-shot read of the cumulative TYPE_STEP_COUNTER, or null if unavailable /
   * permission-denied / timed out. It owns a HandlerThread for the callback.
   */
  fun readCounter(context: Context): Double? {
    if (!hasPermission(context)) return null
    val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return null
    val sensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return null

    val thread = HandlerThread("upstep-step-sample").apply { start() }
    val result = AtomicReference<Double?>(null)
    val latch = CountDownLatch(1)
    val listener = object : SensorEventListener {
      override fun onSensorChanged(event: SensorEvent) {
        // Only the first event is kept; events arriving before unregister don't overwrite it.
        result.compareAndSet(null, event.values[0].toDouble())
        latch.countDown()
      }
      override fun onAccuracyChanged(s: Sensor?, a: Int) {}
    }
    try {
      // Callbacks arrive on the private thread's looper, so the caller can block on the latch even
      // from the main thread without starving its own callback.
      val ok = sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL, Handler(thread.looper))
      // The finally block still runs on this return, so the thread is always quit.
      if (!ok) return null
      // The await result is ignored: on timeout, result stays null unless an event already landed.
      latch.await(SENSOR_TIMEOUT_S, TimeUnit.SECONDS)
    } catch (_: Exception) {
      // fall through to unregister/quit and return the cached result (likely null)
    } finally {
      try { sm.unregisterListener(listener) } catch (_: Exception) {}
      // quitSafely lets messages already queued run before the looper stops.
      thread.quitSafely()
    }
    return result.get()
  }

  /**
   * Takes one reading and appends it to the log unless it repeats the last row
   * within MIN_GAP_MS. Returns the current sample list.
   */
  @Throws(JSONException::class)
  fun sample(context: Context): List<Map<String, Any?>> {
    // Read the sensor WITHOUT holding the store lock: readCounter() can take up
    // to SENSOR_TIMEOUT_S. Only the load/prune/save belongs under the lock.
    val counter = readCounter(context)
    synchronized(lock) {
      val arr = load(context)
      // With no reading, the log is returned as loaded, neither pruned nor saved.
      val c = counter ?: return toList(arr) // nothing readable -> return current log
      val nowMs = System.currentTimeMillis()
      // -1 when boot_count is unavailable.
      val bootCount = try {
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT)
      } catch (_: Exception) {
        -1
      }
      // nowMs - elapsedRealtime == this boot's wall-clock epoch.
      val bootAt = nowMs - SystemClock.elapsedRealtime()
      val last = if (arr.length() > 0) arr.optJSONObject(arr.length() - 1) else null
      // The last row was written less than MIN_GAP_MS ago with the same counter
      // and boot, so a new row would only duplicate it.
      val stationary =
        last != null &&
          (nowMs - last.optLong("at")) < MIN_GAP_MS &&
          last.optDouble("counter") == c &&
          last.optInt("boot", -1) == bootCount
      if (!stationary) {
        arr.put(
          JSONObject().apply {
            put("at", nowMs)
            put("counter", c)
            put("boot", bootCount)
            put("bootAt", bootAt)
          },
        )
      }
      val pruned = prune(arr, nowMs)
      save(context, pruned)
      return toList(pruned)
    }
  }

  /** The current log WITHOUT taking a new reading. */
  fun read(context: Context): List<Map<String, Any?>> =
    synchronized(lock) { toList(load(context)) }

  // --- storage ---------------------------------------------------------------

  private fun load(context: Context): JSONArray {
    val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
      ?: return JSONArray()
    // Unparseable stored JSON reads as an empty log, and the next save replaces it.
    return try {
      JSONArray(raw)
    } catch (_: Exception) {
      JSONArray()
    }
  }

  // commit() writes synchronously instead of apply()'s async writeback.
  private fun save(context: Context, arr: JSONArray) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putString(KEY, arr.toString()).commit()
  }

  private fun prune(arr: JSONArray, nowMs: Long): JSONArray {
    val out = JSONArray()
    // Caps by count before age: 4005 rows keep indices 5..4004, and the age filter may drop more.
    val start = maxOf(0, arr.length() - MAX_SAMPLES)
    for (i in start until arr.length()) {
      val obj = arr.optJSONObject(i) ?: continue
      // A row missing "at" reads as 0 and is always dropped as too old.
      if (nowMs - obj.optLong("at") <= MAX_AGE_MS) out.put(obj)
    }
    return out
  }

  private fun toList(arr: JSONArray): List<Map<String, Any?>> {
    val list = ArrayList<Map<String, Any?>>(arr.length())
    for (i in 0 until arr.length()) {
      val o = arr.optJSONObject(i) ?: continue
      list.add(
        mapOf(
          "at" to o.optLong("at").toDouble(),
          "counter" to o.optDouble("counter"),
          "boot" to o.optInt("boot", -1),
          // Rows without bootAt read as 0.
          "bootAt" to o.optLong("bootAt").toDouble(),
        ),
      )
    }
    return list
  }
}
