/*
 * Times a TCP connect to the host and port and resolves the elapsed milliseconds, rejecting with
 * the error message when resolution or connecting fails.
 */
package expo.modules.xraycore

import android.os.SystemClock
import expo.modules.kotlin.Promise
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

internal class TcpPing(
    private val host: String,
    private val promise: Promise,
    private val port: Int,
    private val timeoutMs: Int,
) : () -> Unit {
  override fun invoke() {
    // The clock starts before name resolution, so DNS time is included and is not bounded by the
    // connect timeout.
    val start = SystemClock.elapsedRealtime()
    try {
      val addr = InetAddress.getByName(host)
      Socket().use { s ->
        s.connect(InetSocketAddress(addr, port), timeoutMs.coerceIn(500, 10_000))
      }
      promise.resolve((SystemClock.elapsedRealtime() - start).toInt())
    } catch (e: Throwable) {
      promise.reject("ERR_TCP_PING", e.message ?: "недоступен", e)
    }
  }
}
