package expo.modules.xraycore

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlin.concurrent.thread

class QuicPingAsyncFunction(
  private val moduleDefinition: ModuleDefinitionBuilder
) : (Array<Any?>, Promise) -> Unit {
  override fun invoke(os: Array<Any?>, promise: Promise) {
    val host = os[0] as String
    val port = (os[1] as Number).toInt()
    val timeoutMs = (os[2] as Number).toInt()
    // The handshake blocks, so it runs on its own thread. Every path resolves, with milliseconds
    // or -1.0, and never rejects.
    thread(name = "gc-quic-ping") {
      try {
        val appContext = moduleDefinition.appContext
        // Prefers the current activity and falls back to the react context.
        val ctx = appContext.currentActivity ?: appContext.reactContext ?: run {
          // No Android context to initialise the native QUIC client with.
          promise.resolve(-1.0); return@thread
        }
        // A new QuicPing is built on every call.
        val quic = QuicPing(ctx)
        val ms = quic.measureHandshake(host, port, timeoutMs)
        promise.resolve(ms)
      } catch (_: Throwable) {
        promise.resolve(-1.0)
      }
    }
  }
}
