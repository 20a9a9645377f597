/*
 * Robolectric tests drive the Xray VPN through ModuleHost the way JS calls the module, then check
 * the outcome from outside. They read the configs the engine was started with from the xray- files
 * in the cache dir, the TUN settings recorded by ShadowVpnServiceBuilder, and the foreground
 * notification's title. The failover test uses real local sockets and steps the monitor thread's
 * looper by hand.
 */
package expo.modules.xraycore

import android.app.Notification
import android.app.NotificationManager
import android.os.HandlerThread
import expo.modules.xraycore.example.ModuleHost
import java.io.File
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowVpnServiceBuilder

/** The Xray VPN (XrayVpnService through libXray), started and stopped as JS does. */
@RunWith(RobolectricTestRunner::class)
class XrayVpnTest {

    private lateinit var host: ModuleHost

    @Before
    fun consent() {
        // A null prepare result means consent is granted; without it the builder shadow's
        // establish() returns null and no TUN exists.
        ShadowVpnService.setPrepareResult(null)
        host = ModuleHost()
    }

    /**
     * The first outbound's vnext server is what the LibXray stub's pingBatch connects to, so the
     * port decides whether a candidate counts as reachable.
     */
    private fun config(tag: String, port: Int) = JSONObject().put("outbounds", JSONArray().put(
        JSONObject().put("tag", tag).put("settings", JSONObject().put("vnext", JSONArray().put(
            JSONObject().put("address", "127.0.0.1").put("port", port)))),
    )).toString()

    /** The configs the engine was started with (API v1 hands each over as a file). */
    private fun runConfigs() = host.app.cacheDir.listFiles { f: File -> f.name.startsWith("xray-") }!!.map { JSONObject(it.readText()) }

    /**
     * listFiles gives no fixed order, so callers with several configs compare the tags as a set.
     */
    private fun runTags() = runConfigs().map { it.getJSONArray("outbounds").getJSONObject(0).getString("tag") }

    private fun notificationTitle() = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        .getNotification(1).extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun startThenStop() {
        assertEquals(true, host.call("startVpn", config("proxy", 443), null, null, null, 0, null, "Frankfurt").value)
        assertEquals(true, host.call("isVpnRunning").value)
        // The engine gets the TUN as a detached fd number; it must still be open in this process,
        // which ShadowTunDescriptor ensures.
        val fd = runConfigs().single().getJSONObject("env").getString("xray.tun.fd")
        assertTrue(File("/proc/self/fd/$fd").exists())
        assertFalse(ShadowVpnServiceBuilder.established!!.blocking)
        assertTrue(notificationTitle()!!.startsWith("Подключено"))

        host.call("stopVpn")
        assertEquals(false, host.call("isVpnRunning").value)
        // Exactly one running=true event followed by one running=false event.
        assertEquals(listOf(true, false), host.events.filter { it.first == "onVpnStateChanged" }.map { it.second!!["running"] })
    }

    @Test
    fun killSwitchMakesTheTunBlockingAndABadConfigIsRefused() {
        host.call("setNativeSetting", "killswitch", "1")
        assertTrue(host.call("startVpn", config("proxy", 443), null, null, null, 0, null, null).resolved)
        assertTrue(ShadowVpnServiceBuilder.established!!.blocking)
        host.call("stopVpn")

        // Malformed JSON makes the stub's runXray fail, which surfaces as ERR_START and leaves the
        // VPN off.
        assertEquals("ERR_START", host.call("startVpn", "{not json", null, null, null, 0, null, null).code)
        assertEquals(false, host.call("isVpnRunning").value)
    }

    @Test
    fun notificationTimerCounts() {
        host.call("startVpn", config("proxy", 443), null, null, null, 0, null, null)
        host.passTime(65)
        // 65 seconds shows as minutes and seconds: 01:05.
        assertEquals("Подключено · 01:05", notificationTitle())
        host.call("stopVpn")
    }

    @Test
    fun failoverRestartsTheCoreWithTheFirstReachableCandidate() {
        // The socket closes at once, so this port refuses connections and the stub reports a delay
        // of -1.
        val down = ServerSocket(0).use { it.localPort }
        ServerSocket(0).use { reachable ->
            val failover = JSONArray()
                .put(JSONObject().put("config", config("unreachable", down)).put("host", "127.0.0.1").put("port", down))
                .put(JSONObject().put("config", config("reachable", reachable.localPort)).put("host", "127.0.0.1").put("port", reachable.localPort))
            host.call("startVpn", config("current", down), null, null, "127.0.0.1", down, failover.toString(), null)
            val monitor = Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().single { it.name == "gc-failover" }

            // Two 10-second checks are not enough to trigger a restart, so only the original
            // config has run.
            repeat(2) {
                host.passTime(10)
                shadowOf(monitor.looper).idle()
            }
            assertEquals(listOf("current"), runTags())
            // The third check restarts the core, skipping the unreachable candidate and using the
            // reachable one.
            host.passTime(10)
            shadowOf(monitor.looper).idle()
            assertEquals(setOf("current", "reachable"), runTags().toSet())
            assertEquals(true, host.call("isVpnRunning").value)
        }
        host.call("stopVpn")
    }
}
