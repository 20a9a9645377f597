// Stand-in for the Expo host's AppContext (expo-modules-core): the Android context and activity
// the host hands to a module, and the channel its events travel to JS by.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity?,
  internal val emit: (name: String, body: Map<String, Any?>?) -> Unit,
)
