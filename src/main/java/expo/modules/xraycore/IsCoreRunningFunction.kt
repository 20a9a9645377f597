/*
 * Returns CoreVpnService.isRunning, which that service's CORE_STOP handling sets to false.
 */
package expo.modules.xraycore

class IsCoreRunningFunction :
  kotlin.jvm.functions.Function1<Array<Any?>, Any> {
  override operator fun invoke(it: Array<Any?>): Any {
    return CoreVpnService.isRunning.get()
  }
}
