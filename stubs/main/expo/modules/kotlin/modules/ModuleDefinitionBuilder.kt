// Stand-in for the Expo host's module definition DSL (expo-modules-core): the ModuleDefinition { }
// block with Name, Events, Function, AsyncFunction, OnCreate and OnDestroy, and what the host reads
// back from it. A call converts each JS value to the declared argument type as the host does.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KType

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).build()

class ModuleDefinitionBuilder(private val module: Module) {
  val appContext: AppContext
    get() = module.appContext

  private var name = module.javaClass.simpleName
  private val events = LinkedHashSet<String>()
  private val functions = LinkedHashMap<String, ModuleFunction>()
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun Function(name: String, vararg argTypes: () -> KType, body: (Array<Any?>) -> Any) {
    functions[name] = ModuleFunction(name, argTypes) { args, promise -> promise.resolve(body(args).takeUnless { it == Unit }) }
  }

  fun AsyncFunction(name: String, vararg argTypes: () -> KType, body: (Array<Any?>, Promise) -> Unit) {
    functions[name] = ModuleFunction(name, argTypes, body)
  }

  fun build(): ModuleDefinitionData {
    module.exportedEvents = events.toSet()
    return ModuleDefinitionData(name, functions, onCreate, onDestroy)
  }
}

class ModuleDefinitionData internal constructor(
  val name: String,
  private val functions: Map<String, ModuleFunction>,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
) {
  /** Calls [function] as JS does: a sync function's result, or its exception, settles [promise] too. */
  fun call(function: String, jsArgs: List<Any?>, promise: Promise) {
    val f = functions[function]
      ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "$name has no function '$function'", null)
    val args = try {
      f.convert(jsArgs)
    } catch (e: IllegalArgumentException) {
      return promise.reject("ERR_ARGUMENT_CAST", e.message, e)
    }
    try {
      f.body(args, promise)
    } catch (t: Throwable) {
      promise.reject("ERR_UNEXPECTED", t.message ?: t.toString(), t)
    }
  }
}

internal class ModuleFunction(
  private val name: String,
  private val argTypes: Array<out () -> KType>,
  val body: (Array<Any?>, Promise) -> Unit,
) {
  fun convert(jsArgs: List<Any?>): Array<Any?> {
    require(jsArgs.size <= argTypes.size) { "$name takes ${argTypes.size} arguments, got ${jsArgs.size}" }
    return Array(argTypes.size) { i ->
      val type = argTypes[i]()
      val value = jsArgs.getOrNull(i)
      if (value == null) {
        require(type.isMarkedNullable) { "argument $i of $name is null, but $type cannot be null" }
        return@Array null
      }
      // A JS number always arrives as a Double.
      when (type.classifier) {
        Int::class -> (value as? Number)?.toInt()
        Double::class -> (value as? Number)?.toDouble()
        String::class -> value as? String
        Boolean::class -> value as? Boolean
        else -> value
      } ?: throw IllegalArgumentException("argument $i of $name ($value) cannot be cast to $type")
    }
  }
}
