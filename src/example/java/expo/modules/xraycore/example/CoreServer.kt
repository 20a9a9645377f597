package expo.modules.xraycore.example

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger

/**
 * A local download site for native cores: every path serves the cores' stand-in library that the
 * build made for this machine (-Dnative.cores).
 */
class CoreServer(private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)) : AutoCloseable {
  val library: ByteArray = File(System.getProperty("native.cores")).readBytes()
  val sha256: String = MessageDigest.getInstance("SHA-256").digest(library).joinToString("") { "%02x".format(it) }
  val requests = AtomicInteger()

  init {
    server.createContext("/") { exchange ->
      requests.incrementAndGet()
      exchange.sendResponseHeaders(200, library.size.toLong())
      exchange.responseBody.use { it.write(library) }
    }
    server.start()
  }

  val port: Int
    get() = server.address.port

  fun url(path: String) = "http://127.0.0.1:$port/$path"

  override fun close() = server.stop(0)
}
