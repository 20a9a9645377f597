// Stand-in for libXray, the Xray engine's Go library, which no registry serves. It answers the
// JSON requests that XrayApi sends from what they carry: runXray parses the config it is given
// (inline as xrayJson or as a file at configPath) and fails on a bad one; stopXray ends the run;
// pingBatch times a TCP connect to each config's outbound server. It speaks API version 1 only.
package libXray

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject

object LibXray {
  private const val API_VERSION = 1

  private var dialer: DialerController? = null
  private var dnsServer: String? = null
  private var running: JSONObject? = null

  fun registerDialerController(controller: DialerController) {
    dialer = controller
  }

  fun setDNS(controller: DialerController, server: String) {
    dialer = controller
    dnsServer = server
  }

  fun resetDNS() {
    dnsServer = null
  }

  @Synchronized
  fun invoke(request: String): String {
    val response = try {
      val req = JSONObject(request)
      val version = req.optInt("apiVersion")
      require(version == API_VERSION) { "unsupported apiVersion $version" }
      val payload = req.optJSONObject("payload") ?: JSONObject()
      val data: Any? = when (val method = req.optString("method")) {
        "runXray" -> runXray(payload)
        "stopXray" -> running.also { running = null }?.let { "stopped" }
        "pingBatch" -> pingBatch(payload)
        else -> throw IllegalArgumentException("unsupported method $method")
      }
      JSONObject().put("success", true).putOpt("data", data)
    } catch (t: Throwable) {
      JSONObject().put("success", false).put("error", t.message ?: t.toString())
    }
    return response.toString()
  }

  private fun runXray(payload: JSONObject): String {
    check(running == null) { "xray is already running" }
    val text = payload.optString("xrayJson").ifEmpty { File(payload.getString("configPath")).readText() }
    running = try {
      JSONObject(text)
    } catch (e: Exception) {
      throw IllegalArgumentException("invalid config: ${e.message}")
    }
    return "started"
  }

  private fun pingBatch(payload: JSONObject): JSONArray {
    val timeoutMs = payload.optInt("timeout", 5) * 1000
    val configs = payload.optJSONArray("configs") ?: JSONArray()
    val results = JSONArray()
    for (i in 0 until configs.length()) {
      results.put(JSONObject().put("index", i).put("delay", delay(configs.getJSONObject(i), timeoutMs)))
    }
    return results
  }

  /** Milliseconds to connect to the outbound's server, or -1 when it cannot be reached or found. */
  private fun delay(item: JSONObject, timeoutMs: Int): Long = try {
    val outbounds = JSONObject(item.getString("xrayJson")).getJSONArray("outbounds")
    val tag = item.optString("outboundTag")
    val outbound = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }
      .first { tag.isEmpty() || it.optString("tag") == tag }
    val settings = outbound.getJSONObject("settings")
    val server = (settings.optJSONArray("vnext") ?: settings.getJSONArray("servers")).getJSONObject(0)
    val start = System.nanoTime()
    Socket().use { it.connect(InetSocketAddress(server.getString("address"), server.getInt("port")), timeoutMs) }
    (System.nanoTime() - start) / 1_000_000
  } catch (_: Exception) {
    -1
  }
}
