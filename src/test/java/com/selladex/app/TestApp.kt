package com.selladex.app

import android.app.Activity
import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.ReactActivity
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does: WorkManager set up for the process (on a phone, the merged
 * manifest's start-up initializer), then the manifest's launcher activity, created, started and resumed.
 */
fun startApp(): ReactActivity {
  val app = RuntimeEnvironment.getApplication()
  WorkManagerTestInitHelper.initializeTestWorkManager(app)
  val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
  @Suppress("UNCHECKED_CAST")
  val type = Class.forName(intent.component!!.className) as Class<out Activity>
  return Robolectric.buildActivity(type, intent).setup().get() as ReactActivity
}

/** The Expo module host that the running activity started. */
val ReactActivity.host: AppContext get() = (reactActivityDelegate as ReactActivityDelegateWrapper).appContext

/** Runs the main looper until [done] holds or [timeoutMs] passes. */
fun idleUntil(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
  val end = System.currentTimeMillis() + timeoutMs
  while (System.currentTimeMillis() < end) {
    shadowOf(Looper.getMainLooper()).idle()
    if (done()) return true
    Thread.sleep(5)
  }
  return done()
}

/** Waits for the promise, running the main looper meanwhile, and gives its value. */
fun Promise.settled(timeoutMs: Long = 5000): Any? {
  check(idleUntil(timeoutMs) { isSettled }) { "promise did not settle" }
  return value
}
