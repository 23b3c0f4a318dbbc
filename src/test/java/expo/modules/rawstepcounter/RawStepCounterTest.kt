/*
 * Tests the RawStepCounter module against Robolectric's sensor manager. A step counter sensor is
 * added and readings are sent once the module registers a listener. The tests cover one-shot reads
 * with the boot count and the read timeout, and background logging scheduled through WorkManager
 * and run by its test driver. They also cover the JSON log in shared preferences: appending,
 * skipping repeats, pruning, unreadable data, and calls without permission or sensor.
 */
package expo.modules.rawstepcounter

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.ListenableWorker
import com.selladex.app.host
import com.selladex.app.settled
import com.selladex.app.startApp
import expo.modules.kotlin.AppContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class RawStepCounterTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Sensors are added, and readings sent, through the shadow of this service.
   */
  private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
  private lateinit var host: AppContext

  @Before fun start() {
    host = startApp().host
  }

  /**
   * Registers a new step counter with the shadow manager, where the module's lookup of a step
   * counter can find it.
   */
  private fun addStepCounter(): Sensor =
    ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER).also { shadowOf(sensorManager).addSensor(it) }

  private fun grantActivityRecognition() = shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)

  /** Sends [steps] once a listener is registered (from this thread, while another waits for it). */
  private fun sendSteps(sensor: Sensor, steps: Float) {
    // Polls every 5 ms for up to 5 s, because the module registers its listener only after it is
    // called. The reading is sent even if none appears.
    val end = System.currentTimeMillis() + 5000
    while (shadowOf(sensorManager).listeners.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(5)
    shadowOf(sensorManager).sendSensorEventToListeners(
      SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(steps)).build()
    )
  }

  /**
   * commit writes the log before returning, so the module reads it on the next call.
   */
  private fun storeLog(rows: JSONArray) =
    app.getSharedPreferences("upstep_step_log", Context.MODE_PRIVATE).edit().putString("samples", rows.toString()).commit()

  private fun row(at: Long, counter: Double) =
    JSONObject().put("at", at).put("counter", counter).put("boot", 1).put("bootAt", 5L)

  /**
   * sampleStepLog is called before the reading is sent, so its listener is there to receive it. A
   * null sensor sends nothing, and the longer 7 s wait leaves room for the module's own read
   * timeout.
   */
  private fun sample(sensor: Sensor?, steps: Float): List<*>? {
    val promise = host.call("RawStepCounter", "sampleStepLog")
    if (sensor != null) sendSteps(sensor, steps)
    return promise.settled(7000) as List<*>?
  }

  @Test fun getCumulativeStepsGivesTheReadingAndBootCount() {
    val sensor = addStepCounter()
    Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 7)
    val promise = host.call("RawStepCounter", "getCumulativeSteps")
    sendSteps(sensor, 1234f)
    // The reading comes back as a Double, and bootCount is taken from Settings.Global.BOOT_COUNT.
    assertEquals(mapOf("steps" to 1234.0, "bootCount" to 7), promise.settled())
    sendSteps(sensor, 1300f)
    // A later reading does not settle the promise a second time.
    assertEquals(1, promise.settleCount)
  }

  @Test fun getCumulativeStepsWithoutBootCountOrSensorOrReading() {
    // With no step counter at all the result is null.
    assertNull(host.call("RawStepCounter", "getCumulativeSteps").settled())

    val sensor = addStepCounter()
    val silent = host.call("RawStepCounter", "getCumulativeSteps")
    // With a sensor that never reports, the promise is still open at 2.9 s and settled with null
    // by 3.1 s.
    shadowOf(Looper.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS)
    assertEquals(0, silent.settleCount)
    shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS)
    assertEquals(1, silent.settleCount)
    assertNull(silent.value)
    sendSteps(sensor, 10f)
    // A reading that arrives after the timeout is ignored.
    assertEquals(1, silent.settleCount)

    val noBoot = host.call("RawStepCounter", "getCumulativeSteps")
    sendSteps(sensor, 20f)
    // BOOT_COUNT is not set in this test, so bootCount is −1.
    assertEquals(-1, (noBoot.settled() as Map<*, *>)["bootCount"])
  }

  @Test fun startBackgroundLogSchedulesTheWorkThatWorkManagerRuns() {
    grantActivityRecognition()
    val sensor = addStepCounter()
    // The reading is sent from another thread while startBackgroundLog is awaited, and 42 becomes
    // the log's first row.
    val first = thread { sendSteps(sensor, 42f) }
    assertEquals(true, host.call("RawStepCounter", "startBackgroundLog").settled())
    first.join()
    assertEquals(true, host.call("RawStepCounter", "startBackgroundLog").settled())
    val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("upstep-step-log").get()
    // Calling startBackgroundLog twice still leaves one unique work entry.
    assertEquals(1, infos.size)
    val work = infos[0]
    assertEquals(TimeUnit.MINUTES.toMillis(15), work.periodicityInfo!!.repeatIntervalMillis)
    assertEquals(listOf(42.0), counters())

    val next = thread { sendSteps(sensor, 43f) }
    // The test driver runs the periodic worker, whose reading of 43 is appended. Afterwards the
    // work is enqueued again with a run attempt count of 0.
    WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work.id)
    next.join()
    val after = WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!
    assertEquals(WorkInfo.State.ENQUEUED, after.state)
    assertEquals(0, after.runAttemptCount)
    assertEquals(listOf(42.0, 43.0), counters())
  }

  private fun counters() =
    (host.call("RawStepCounter", "getStepLog").settled() as List<*>).map { (it as Map<*, *>)["counter"] }

  @Test fun workerReportsSuccessWhenTheReadingFails() {
    // No sensor is added here, so the worker's reading fails, yet it still reports success.
    val worker = TestWorkerBuilder.from(app, StepLogWorker::class.java, Executors.newSingleThreadExecutor()).build()
    assertEquals(ListenableWorker.Result.success(), worker.doWork())
  }

  @Test fun sampleStepLogAppendsAReadingAndGetStepLogReadsIt() {
    grantActivityRecognition()
    val sensor = addStepCounter()
    Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 3)
    val rows = sample(sensor, 500f)!!
    assertEquals(1, rows.size)
    val r = rows[0] as Map<*, *>
    assertEquals(setOf("at", "counter", "boot", "bootAt"), r.keys)
    assertEquals(500.0, r["counter"])
    assertEquals(3, r["boot"])
    // at is epoch milliseconds, returned as a Double.
    assertTrue(System.currentTimeMillis() - (r["at"] as Double) < 10_000)

    assertEquals(rows, host.call("RawStepCounter", "getStepLog").settled())
    // The listener is removed once the sample is taken.
    assertTrue(shadowOf(sensorManager).listeners.isEmpty())
  }

  @Test fun sampleSkipsARepeatWithinAMinuteButKeepsAChangedCounter() {
    grantActivityRecognition()
    val sensor = addStepCounter()
    // The same counter taken twice within a minute stays one row, while 501 adds a second row.
    assertEquals(1, sample(sensor, 500f)!!.size)
    assertEquals(1, sample(sensor, 500f)!!.size)
    assertEquals(2, sample(sensor, 501f)!!.size)
  }

  @Test fun samplePrunesOldRowsAndKeepsTheNewest4000() {
    grantActivityRecognition()
    val sensor = addStepCounter()
    val now = System.currentTimeMillis()
    val stored = JSONArray()
    // Trace: the 17-day-old row is dropped, leaving 4005 recent rows plus the new 9000. Keeping
    // the newest 4000 drops counters 100 to 105, so the first kept row is 106.
    stored.put(row(now - 17L * 24 * 3600 * 1000, 1.0))
    for (i in 0 until 4005) stored.put(row(now - 3600_000L + i, 100.0 + i))
    storeLog(stored)
    val rows = sample(sensor, 9000f)!!
    assertEquals(4000, rows.size)
    assertEquals(100.0 + 6, (rows[0] as Map<*, *>)["counter"])
    assertEquals(9000.0, (rows.last() as Map<*, *>)["counter"])
  }

  @Test fun unreadableLogReadsAsEmpty() {
    // Text that is not JSON reads as an empty log.
    app.getSharedPreferences("upstep_step_log", Context.MODE_PRIVATE).edit().putString("samples", "{not json").commit()
    assertEquals(emptyList<Any>(), host.call("RawStepCounter", "getStepLog").settled())
  }

  @Test fun withoutPermissionOrReadingTheStoredLogComesBackUnchanged() {
    val old = System.currentTimeMillis() - 20L * 24 * 3600 * 1000
    storeLog(JSONArray().put(row(old, 7.0)))
    addStepCounter()
    // Without the activity recognition permission the 20-day-old row comes back unchanged: nothing
    // is added and nothing is pruned.
    val unchanged = sample(null, 0f)!!
    assertEquals(listOf(7.0), unchanged.map { (it as Map<*, *>)["counter"] })

    grantActivityRecognition()
    shadowOf(sensorManager).removeSensor(sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER))
    // With the permission granted but no step counter, the log again comes back unchanged.
    assertEquals(unchanged, sample(null, 0f))
  }
}
