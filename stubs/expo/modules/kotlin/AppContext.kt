/*
 * Stand-in for the Expo runtime's AppContext and the host around it: it creates the modules listed
 * in expo-module.config.json (running OnCreate), calls their functions by name with JSON
 * arguments, starts and stops observing their events, tells them when the app goes to the
 * background, and hands every event sent to the listener.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class AppContext(val reactContext: Context?, var currentActivity: Activity? = null) {
  val modules = linkedMapOf<String, ModuleDefinitionData>()
  var listener: (module: String, event: String, body: Map<String, Any?>?) -> Unit = { _, _, _ -> }
  private val names = mutableMapOf<Module, String>()

  fun install(config: File = File("expo-module.config.json")) = apply {
    val classes = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
    for (index in 0 until classes.length()) {
      val module = Class.forName(classes.getString(index)).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      val definition = module.definition()
      names[module] = definition.name
      modules[definition.name] = definition
      definition.onCreate.forEach { it() }
    }
  }

  fun call(module: String, function: String, args: JSONArray = JSONArray()): Any? =
    requireNotNull(requireNotNull(modules[module]) { "No module $module" }.functions[function]) {
      "No function $module.$function"
    }.call(args)

  fun startObserving() = modules.values.forEach { m -> m.events.forEach { m.onStartObserving[it]?.invoke() } }

  fun stopObserving() = modules.values.forEach { m -> m.events.forEach { m.onStopObserving[it]?.invoke() } }

  fun enterBackground() = modules.values.forEach { m -> m.onBackground.forEach { it() } }

  fun emit(module: Module, event: String, body: Map<String, Any?>?) = listener(names.getValue(module), event, body)
}
