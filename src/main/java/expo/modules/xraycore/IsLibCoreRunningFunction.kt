/*
 * Returns LibCoreVpnService.isRunning as it stands at the moment of the call.
 */
package expo.modules.xraycore

class IsLibCoreRunningFunction : kotlin.jvm.functions.Function1<Array<Any?>, Any> {
  override operator fun invoke(it: Array<Any?>): Any {
        return LibCoreVpnService.isRunning.get()
  }
}
