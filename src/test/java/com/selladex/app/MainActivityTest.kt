/*
 * Each test starts the app through startApp and checks the launched activity. The first checks its
 * theme, the React delegate nested inside Expo's wrapper, the Health Connect registration and the
 * Expo module host with one call per module. The other two check the back button on each side of
 * API 30. The SDK level is a static field patched by reflection, so it is saved once and put back
 * after every test.
 */
package com.selladex.app

import android.os.Build
import com.facebook.react.defaults.DefaultReactActivityDelegate
import dev.matinzd.healthconnect.permissions.HealthConnectPermissionDelegate
import expo.modules.ReactActivityDelegateWrapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Read when the test instance is built, before any test patches it, so restoreSdk has the real
   * level to put back.
   */
  private val sdk = Build.VERSION.SDK_INT

  /**
   * Puts the saved level back so a patched SDK_INT of 30 does not carry into the next test.
   */
  @After fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

  @Test fun startHandsReactTheMainComponentAndRegistersModulesAndHealthConnect() {
    val activity = startApp()
    assertTrue(activity is MainActivity)
    // AppTheme (a theme without an action bar) is in effect.
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    assertEquals(null, activity.actionBar)

    // The activity's delegate is Expo's wrapper, and React's default delegate is the `delegate`
    // inside it.
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(wrapper.delegate is DefaultReactActivityDelegate)
    assertEquals("main", wrapper.delegate.mainComponentName)
    assertTrue(wrapper.delegate.isFabricEnabled)
    assertEquals("main", wrapper.delegate.loadedComponentName)
    // The permission delegate keeps the activity in a static field, which must be the activity
    // just started.
    assertSame(activity, HealthConnectPermissionDelegate.activity)

    val host = activity.host
    assertSame(activity, host.currentActivity)
    assertSame(activity, host.reactContext)
    // getStepLog only has to settle with a non-null value; any log content passes.
    assertNotNull(host.call("RawStepCounter", "getStepLog").settled())
    assertEquals("mlkit", (host.call("PoseCamera", "checkSupport").settled() as Map<*, *>)["engine"])
    assertEquals(false, (host.call("PlateMeasure", "checkSupport").settled() as Map<*, *>)["lidar"])
  }

  @Test fun backOnApi30AndBelowMovesTheTaskToTheBack() {
    val activity = startApp()
    // Patched after setup, so only the onBackPressed call sees API 30.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    activity.onBackPressed()
    assertFalse(activity.isFinishing)
    assertTrue(shadowOf(activity).isTaskMovedToBack)
  }

  @Test fun backAboveApi30FinishesTheActivity() {
    // Nothing patches SDK_INT here, so this test relies on the runner's level being above 30.
    val activity = startApp()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
    assertFalse(shadowOf(activity).isTaskMovedToBack)
  }
}
