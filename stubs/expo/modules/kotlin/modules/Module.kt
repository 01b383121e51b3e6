/*
 * Stand-in for the Expo runtime's Module and its ModuleDefinition DSL, with only the members the
 * modules call. A definition keeps each async function by name and converts JSON arguments to the
 * lambda's parameter types (JavaScript numbers arrive as Double); lifecycle and observing blocks
 * are kept for the host in AppContext to run.
 */
package expo.modules.kotlin.modules

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.Queues
import java.util.concurrent.FutureTask
import kotlin.reflect.KClass
import org.json.JSONArray
import org.json.JSONObject

abstract class Module {
  lateinit var appContext: AppContext

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.emit(this, name, body)

  abstract fun definition(): ModuleDefinitionData
}

fun Module.ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

class AsyncFunctionComponent(
  val name: String,
  private val types: List<Pair<KClass<*>, Boolean>>,
  private val body: (List<Any?>) -> Any?,
) {
  private var queue = Queues.DEFAULT

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  // Returns the body's value synchronously on the calling thread, whereas Expo's AsyncFunction
  // resolves a promise for JavaScript and, unless runOnQueue(MAIN) is set, runs the body on a
  // background queue.
  fun call(args: JSONArray): Any? {
    require(args.length() == types.size) { "$name takes ${types.size} arguments, got ${args.length()}" }
    val values = types.mapIndexed { index, (type, nullable) -> convert(args.opt(index), type, nullable) }
    if (queue != Queues.MAIN || Looper.myLooper() == Looper.getMainLooper()) return body(values)
    val task = FutureTask { body(values) }
    Handler(Looper.getMainLooper()).post(task)
    return task.get()
  }

  private fun convert(value: Any?, type: KClass<*>, nullable: Boolean): Any? =
    when {
      value == null || value == JSONObject.NULL ->
        if (nullable) null else throw IllegalArgumentException("$name: null given for ${type.simpleName}")
      type == Double::class -> (value as Number).toDouble()
      type == Int::class -> (value as Number).toInt()
      else -> type.javaObjectType.cast(value)
    }
}

class ModuleDefinitionData {
  var name = ""
  var events = listOf<String>()
  val functions = linkedMapOf<String, AsyncFunctionComponent>()
  val onCreate = mutableListOf<() -> Unit>()
  val onBackground = mutableListOf<() -> Unit>()
  val onStartObserving = mutableMapOf<String, () -> Unit>()
  val onStopObserving = mutableMapOf<String, () -> Unit>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events = names.toList() }
  fun OnCreate(block: () -> Unit) { onCreate += block }
  fun OnActivityEntersBackground(block: () -> Unit) { onBackground += block }
  fun OnStartObserving(event: String, block: () -> Unit) { onStartObserving[event] = block }
  fun OnStopObserving(event: String, block: () -> Unit) { onStopObserving[event] = block }

  fun add(name: String, types: List<Pair<KClass<*>, Boolean>>, body: (List<Any?>) -> Any?) =
    AsyncFunctionComponent(name, types, body).also { functions[name] = it }

  fun AsyncFunction(name: String, body: () -> Any?) = add(name, listOf()) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(P0::class to (null is P0))) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(P0::class to (null is P0), P1::class to (null is P1))) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = add(name, listOf(P0::class to (null is P0), P1::class to (null is P1), P2::class to (null is P2))) {
    body(it[0] as P0, it[1] as P1, it[2] as P2)
  }
}
