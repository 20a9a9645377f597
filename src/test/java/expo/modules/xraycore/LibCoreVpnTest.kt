/*
 * Runs a native core through the JS-facing module calls on a ModuleHost, with a CoreServer serving
 * the library. The first test covers the checksum check, loading, the one-core-per-process
 * conflict, start and stop with their state events, and a config the core refuses. The second test
 * starts with a failover list whose first candidate port is closed. It checks that the monitor
 * thread switches to the reachable candidate.
 */
package expo.modules.xraycore

import expo.modules.xraycore.example.CoreServer
import android.os.HandlerThread
import expo.modules.xraycore.example.ModuleHost
import java.io.File
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

/** A native core: downloaded, loaded, and run behind LibCoreVpnService, as JS drives it. */
@RunWith(RobolectricTestRunner::class)
class LibCoreVpnTest {

    @Test
    fun downloadLoadStartAndStopANativeCore() {
        // Consent counts as already granted, so the start calls show no dialog.
        ShadowVpnService.setPrepareResult(null)
        val host = ModuleHost()
        CoreServer().use { server ->
            val size = server.library.size.toDouble()
            // A checksum that doesn't match makes the download fail, and loadCore then finds no
            // core.
            val wrong = host.call("downloadCore", "libuwuray.so", server.url("uwuray.so"), size, "0".repeat(64))
            assertEquals("ERR_DOWNLOAD", wrong.code)
            assertEquals("ERR_NO_CORE", host.call("loadCore", "uwuray").code)

            // Cleared so only the successful download's progress events are counted.
            host.events.clear()
            val path = host.call("downloadCore", "libuwuray.so", server.url("uwuray.so"), size, server.sha256).value as String
            assertEquals(File(host.app.filesDir, "cores/libuwuray.so").path, path)
            val progress = host.events.filter { it.first == "onCoreDownloadProgress" }.map { it.second!!["progress"] }
            assertEquals(100, progress.last())
            // There must be several progress events, and the last one reports 100.
            assertTrue(progress.size > 1)

            assertEquals("uwuray stand-in 1.0.0", host.call("loadCore", "uwuray").value)
            host.call("downloadCore", "libsingbox.so", server.url("singbox.so"), size, server.sha256)
            // uwuray already owns the process, so loading a second core is refused.
            assertEquals("ERR_CORE_CONFLICT", host.call("loadCore", "singbox").code)
        }

        host.events.clear()
        assertEquals("resolved true", host.call("startLibCore", "uwuray", "{\"outbounds\":[]}", null, null, null, 0, null, null).toString())
        assertEquals(true, host.call("isLibCoreRunning").value)
        host.call("stopLibCore")
        assertEquals(false, host.call("isLibCoreRunning").value)
        // Exactly two state events, in order: true on start, then false on stop.
        assertEquals(listOf(true, false), host.events.map { it.second!!["running"] })

        // The core checks what it is given: a config that is no JSON object stops the start.
        assertEquals("ERR_START", host.call("startLibCore", "uwuray", "[]", null, null, null, 0, null, null).code)
    }

    @Test
    fun failoverStopsTheCoreAndStartsItWithTheFirstReachableCandidate() {
        ShadowVpnService.setPrepareResult(null)
        val host = ModuleHost()
        CoreServer().use { server ->
            host.call("downloadCore", "libuwuray.so", server.url("uwuray.so"), server.library.size.toDouble(), server.sha256)
        }
        // Binding port 0 and closing the socket at once gives a port that is most likely no longer
        // listening. It serves as the down candidate.
        val down = ServerSocket(0).use { it.localPort }
        ServerSocket(0).use { reachable ->
            val failover = JSONArray()
                .put(JSONObject().put("config", "{}").put("host", "127.0.0.1").put("port", down))
                .put(JSONObject().put("config", "{}").put("host", "127.0.0.1").put("port", reachable.localPort))
            host.call("startLibCore", "uwuray", "{}", null, null, "127.0.0.1", down, failover.toString(), null)
            // The failover monitor runs on a HandlerThread named gc-failover, and exactly one such
            // thread must exist.
            val monitor = Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().single { it.name == "gc-failover" }
            // Three rounds of advancing the host clock and draining the monitor's looper give it
            // time to probe and switch.
            repeat(3) {
                host.passTime(10)
                shadowOf(monitor.looper).idle()
            }
            // The core refuses a second start while it runs, so the switch works only if it was stopped.
            assertTrue(ShadowLog.getLogsForTag("GCFailover").any { it.msg == "switched OK to 127.0.0.1:${reachable.localPort}" })
        }
        host.call("stopLibCore")
    }
}
