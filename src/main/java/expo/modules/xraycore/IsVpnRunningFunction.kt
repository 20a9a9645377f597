/*
 * True if XrayVpnService or CoreVpnService reports running; if XrayVpnService does, CoreVpnService
 * is not checked.
 */
package expo.modules.xraycore

class IsVpnRunningFunction :
  kotlin.jvm.functions.Function1<Array<Any?>, Any> {
  override operator fun invoke(it: Array<Any?>): Any {
    return XrayVpnService.isRunning.get() || CoreVpnService.isRunning.get()
  }
}
