// Stand-in for the Expo host's Module base class (expo-modules-core). The host sets appContext
// before it runs definition(); sendEvent passes only the events the definition declares.
package expo.modules.kotlin.modules

import android.util.Log
import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  internal var exportedEvents: Set<String> = emptySet()

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    if (name in exportedEvents) appContext.emit(name, body)
    else Log.w("ExpoModule", "event '$name' is not declared in Events(...)")
  }

  abstract fun definition(): ModuleDefinitionData
}
