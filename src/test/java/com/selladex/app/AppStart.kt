package com.selladex.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: Android (here Robolectric) launches the manifest's launcher activity, then,
 * in the JavaScript's place, one function of each module is called by name through the host.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test fun run() {
    val activity = startApp()
    println("Started ${activity.javaClass.name}")
    for ((module, function) in listOf(
      "RawStepCounter" to "getStepLog", "PoseCamera" to "checkSupport", "PlateMeasure" to "checkSupport"
    )) {
      println("$module.$function() -> ${activity.host.call(module, function).settled()}")
    }
  }
}
