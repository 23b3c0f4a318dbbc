// Stand-in for Expo's view event dispatcher (expo-modules-core): `val onX by MapEventDispatcher()`
// sends the map as the view's event "onX".
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class MapEventDispatcher {
  private lateinit var view: ExpoView
  private lateinit var name: String

  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): MapEventDispatcher {
    view = thisRef
    name = property.name
    return this
  }

  operator fun invoke(event: Map<String, Any?>) {
    view.eventSink(name, event)
  }
}
