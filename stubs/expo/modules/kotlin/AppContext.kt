// Stand-in for Expo's module host (expo-modules-core's AppContext and its JavaScript bridge).
// It evaluates each module's definition, calls module functions by name the way JavaScript
// does, and mounts module views on the running activity: props set by name, view functions
// called by name, and the view's events handed to the caller.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.ViewDefinitionBuilder
import expo.modules.kotlin.views.ExpoView

class AppContext(modules: List<Class<out Module>>) {
  /** The running React Native activity; null before it starts. */
  var currentActivity: Activity? = null

  val reactContext: Context? get() = currentActivity

  private val definitions: Map<String, ModuleDefinitionBuilder> = modules.associate { type ->
    val module = type.getDeclaredConstructor().newInstance()
    module.appContext = this
    val definition = module.definition()
    definition.name to definition
  }

  /** Calls a module function by name; the promise holds what it returned, resolved or rejected. */
  fun call(module: String, function: String, vararg args: Any?): Promise {
    val body = definition(module).functions[function] ?: error("$module has no function $function")
    return invoke(body, args.toList())
  }

  /** Creates the module's view, adds it to the activity's content and sends its events to [onEvent]. */
  fun createView(module: String, onEvent: (String, Map<String, Any?>) -> Unit): ExpoView {
    val activity = currentActivity ?: error("The app is not running")
    val type = viewDefinition(module).type.java
    val view = type.getConstructor(Context::class.java, AppContext::class.java).newInstance(activity, this)
    view.eventSink = onEvent
    activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    return view
  }

  /** Sets a view prop by name; JavaScript numbers are converted to the prop's type. */
  fun setProp(module: String, view: ExpoView, name: String, value: Any?) {
    val (type, setter) = viewDefinition(module).props[name] ?: error("$module's view has no prop $name")
    val converted = if (value is Number) {
      when (type.classifier) {
        Int::class -> value.toInt()
        Float::class -> value.toFloat()
        Double::class -> value.toDouble()
        else -> value
      }
    } else value
    setter(view, converted)
  }

  /** Calls a view function by name on a mounted view. */
  fun callView(module: String, view: ExpoView, function: String, vararg args: Any?): Promise {
    val body = viewDefinition(module).functions[function] ?: error("$module's view has no function $function")
    return invoke(body, listOf(view) + args)
  }

  private fun definition(module: String) = definitions[module] ?: error("No module named $module")

  @Suppress("UNCHECKED_CAST")
  private fun viewDefinition(module: String) =
    definition(module).view as? ViewDefinitionBuilder<ExpoView> ?: error("$module has no view")

  /** A body that takes one more argument than given gets the promise; else its result resolves it. */
  @Suppress("UNCHECKED_CAST")
  private fun invoke(body: Function<Any?>, args: List<Any?>): Promise {
    val promise = Promise()
    try {
      val arity = when (body) {
        is Function0<*> -> 0
        is Function1<*, *> -> 1
        else -> 2
      }
      val all = if (arity == args.size + 1) args + promise else args
      val result = when (arity) {
        0 -> (body as () -> Any?)()
        1 -> (body as (Any?) -> Any?)(all[0])
        else -> (body as (Any?, Any?) -> Any?)(all[0], all[1])
      }
      if (all.size == args.size) promise.resolve(if (result == Unit) null else result)
    } catch (e: Exception) {
      promise.reject("ERR_FUNCTION_CALL", e.message ?: e.javaClass.simpleName, e)
    }
    return promise
  }
}
