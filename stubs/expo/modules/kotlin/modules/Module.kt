// Stand-in for Expo's module base class and definition builder (expo-modules-core): a module
// names itself and its functions and view; the host (AppContext) evaluates the definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionBuilder
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionBuilder =
  ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
  var name: String = ""
    private set
  val functions = HashMap<String, Function<Any?>>()
  var view: ViewDefinitionBuilder<*>? = null
    private set

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: Function<Any?>) {
    functions[name] = body
  }

  fun AsyncFunction(name: String, body: Function<Any?>) {
    functions[name] = body
  }

  fun <V : ExpoView> View(type: KClass<V>, block: ViewDefinitionBuilder<V>.() -> Unit) {
    view = ViewDefinitionBuilder(type).apply(block)
  }
}

class ViewDefinitionBuilder<V : ExpoView>(val type: KClass<V>) {
  val props = HashMap<String, Pair<KType, (V, Any?) -> Unit>>()
  val functions = HashMap<String, Function<Any?>>()
  /** The host hands every event of a view to whoever mounted it, so the names are not kept. */
  fun Events(vararg names: String) {}

  @Suppress("UNCHECKED_CAST")
  inline fun <reified T> Prop(name: String, noinline body: (V, T) -> Unit) {
    props[name] = typeOf<T>() to (body as (V, Any?) -> Unit)
  }

  fun AsyncFunction(name: String, body: Function<Any?>) {
    functions[name] = body
  }
}
