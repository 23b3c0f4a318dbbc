package expo.modules

import expo.modules.kotlin.modules.Module
import expo.modules.platemeasure.PlateMeasureModule
import expo.modules.posecamera.PoseCameraModule
import expo.modules.rawstepcounter.RawStepCounterModule

/** The app's Expo modules, which the module host loads when MainActivity starts. */
object ExpoModulesPackageList {
  fun getModulesList(): List<Class<out Module>> = listOf(
    RawStepCounterModule::class.java,
    PoseCameraModule::class.java,
    PlateMeasureModule::class.java
  )
}
