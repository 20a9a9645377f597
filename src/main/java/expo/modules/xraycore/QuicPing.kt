/*
 * Measures the round trip to a UDP port by sending one QUIC-style Initial datagram and timing the
 * first reply of any kind. The host is resolved once. Then up to three attempts each use a fresh
 * socket and new random connection IDs. Only timeouts lead to another attempt. A reply resolves
 * the promise with milliseconds, while port-unreachable or any other error stops early and
 * rejects.
 */
package expo.modules.xraycore

import android.os.SystemClock
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.security.SecureRandom

internal class QuicPing(
    private val timeoutMs: Int,
    private val host: String,
    private val port: Int,
    private val moduleDefinition: ModuleDefinitionBuilder,
    private val promise: Promise,
) : () -> Unit {
  override fun invoke() {
    // Per-attempt timeout: the total is clamped to 900..10000, divided by three and raised to at
    // least 700. For example, 3000 gives 1000 ms and 500 gives 700 ms, so three attempts can
    // together exceed the requested total.
    val soTimeoutMs = (timeoutMs.coerceIn(900, 10_000) / 3).coerceAtLeast(700)

    val resolveErr = "недоступен"
    val addr: InetAddress = try {
      InetAddress.getByName(host)
    } catch (e: Throwable) {
      promise.reject("ERR_QUIC_PING", e.message ?: resolveErr, e)
      return
    }

    var rttMs = -1L
    var lastErr: Throwable? = null
    var fatalErr: Throwable? = null
    // Timeouts are retried; success, port-unreachable and other errors end the loop
    for (attempt in 0 until 3) {
      var socket: DatagramSocket? = null
      try {
        val dcid = ByteArray(8); SecureRandom().nextBytes(dcid)
        val scid = ByteArray(8); SecureRandom().nextBytes(scid)
        val out = ByteArrayOutputStream(1200).apply {
          write(0xC0)                       // Initial, packet number length=1
          write(byteArrayOf(10, 10, 10, 10))  // version (не из списка)
          write(8); write(dcid)
          write(8); write(scid)
          // Pads the datagram with random bytes to exactly 1200, the minimum size QUIC requires
          // for datagrams carrying an Initial packet.
          val pad = ByteArray(1200 - size()); SecureRandom().nextBytes(pad); write(pad)
        }
        val s = DatagramSocket()
        socket = s
        s.soTimeout = soTimeoutMs
        val t0 = SystemClock.elapsedRealtime()
        s.send(DatagramPacket(out.toByteArray(), out.size(), addr, port))
        // Any datagram received counts as an answer; its content is never inspected.
        s.receive(DatagramPacket(ByteArray(4096), 4096))
        rttMs = SystemClock.elapsedRealtime() - t0
        runCatching { s.close() }
        break
      } catch (e: SocketTimeoutException) {
        lastErr = e
        runCatching { socket?.close() }
      } catch (e: PortUnreachableException) {
        lastErr = e
        runCatching { socket?.close() }
        break
      } catch (e: Throwable) {
        runCatching { socket?.close() }
        fatalErr = e
        break
      }
    }
    if (fatalErr != null) {
      // Errors other than timeout or port-unreachable take precedence over any earlier timeout and
      // are reported with their own message.
      promise.reject("ERR_QUIC_PING", fatalErr?.message ?: "недоступен", fatalErr); return
    }
    if (rttMs >= 0) promise.resolve(rttMs.toInt())
    else promise.reject("ERR_QUIC_PING", lastErr?.message ?: "недоступен", lastErr)
  }
}
