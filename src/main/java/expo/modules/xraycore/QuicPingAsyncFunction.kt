package expo.modules.xraycore

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlin.concurrent.thread

class QuicPingAsyncFunction(
  private val moduleDefinition: ModuleDefinitionBuilder
) : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val host = args[0] as String
    val port = (args[1] as Number).toInt()
    val timeoutMs = (args[2] as Number).toInt()
    // The probe blocks, so it runs on its own thread. QuicPing resolves the milliseconds to the
    // first reply, or rejects when no reply comes; an unexpected failure still resolves -1.0.
    thread(name = "gc-quic-ping") {
      try {
        // A new QuicPing is built on every call.
        QuicPing(timeoutMs, host, port, moduleDefinition, promise).invoke()
      } catch (_: Throwable) {
        promise.resolve(-1.0)
      }
    }
  }
}
