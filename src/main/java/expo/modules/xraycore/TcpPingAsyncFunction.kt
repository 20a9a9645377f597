/*
 * Times a TCP connect to host and port on a background thread and resolves the elapsed
 * milliseconds. The socket closes right after connecting.
 */
package expo.modules.xraycore

import expo.modules.kotlin.Promise
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

class TcpPingAsyncFunction : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val host = args[0] as String
    val port = (args[1] as Number).toInt()
    val timeoutMs = (args[2] as Number).toInt()
    thread(name = "gc-tcp-ping") {
      try {
        val start = System.currentTimeMillis()
        // Only the connect is timed and no data is sent. A timeout of 0 waits without limit.
        Socket().use { socket ->
          socket.connect(InetSocketAddress(host, port), timeoutMs)
        }
        val elapsed = (System.currentTimeMillis() - start).toDouble()
        promise.resolve(elapsed)
      } catch (t: Throwable) {
        promise.resolve(-1.0) // -1 signals a failed ping
      }
    }
  }
}
