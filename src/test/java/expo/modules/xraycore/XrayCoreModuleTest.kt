/*
 * Calls the module's non-VPN functions through ModuleHost, with the argument conversion the host
 * applies. The results are checked against local sockets, temporary files and Robolectric's
 * package manager, app-ops, connectivity and VPN shadows. Each call result carries either a value
 * or an error code. A call can also be started, driven and awaited separately. JUnit creates a new
 * host and a fresh TemporaryFolder for each test.
 */
package expo.modules.xraycore

import android.app.Activity
import android.app.AppOpsManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.NetworkCapabilities
import android.os.Process
import expo.modules.xraycore.example.ModuleHost
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The module's jobs that need no VPN, each called as the host calls it. */
@RunWith(RobolectricTestRunner::class)
class XrayCoreModuleTest {

    @get:Rule val tmp = TemporaryFolder()

    private val host = ModuleHost()

    /**
     * The socket is closed at once, so the returned port is most likely not listening.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    @Test
    fun tcpPingTimesAConnectOrGivesMinusOne() {
        // A listening socket accepts the connect, which gives a non-negative time. A closed port
        // gives -1.0 instead of an error.
        ServerSocket(0).use { server ->
            val ms = host.call("tcpPing", "127.0.0.1", server.localPort, 2000).value as Double
            assertTrue(ms >= 0)
        }
        assertEquals(-1.0, host.call("tcpPing", "127.0.0.1", closedPort(), 2000).value)
    }

    @Test
    fun quicPingTimesTheFirstReplyAndRejectsSilence() {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { server ->
            thread {
                val packet = DatagramPacket(ByteArray(2048), 2048)
                server.receive(packet)
                server.send(DatagramPacket(byteArrayOf(1), 1, packet.socketAddress))
            }
            val answer = host.call("quicPing", "127.0.0.1", server.localPort, 3000)
            assertTrue(answer.toString(), answer.resolved && (answer.value as Int) >= 0)
        }
        // No reply arrives here, so the call must fail with ERR_QUIC_PING once the timeout of 900
        // runs out.
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { silent ->
            val answer = host.call("quicPing", "127.0.0.1", silent.localPort, 900)
            assertEquals("ERR_QUIC_PING", answer.code)
        }
    }

    @Test
    fun readTailAndTruncateFile() {
        // The file has 5007 characters; the last 9 are "aathe end", so readTail counts characters
        // from the end.
        val log = tmp.newFile("core.log").apply { writeText("a".repeat(5000) + "the end") }
        assertEquals("aathe end", host.call("readTail", log.path, 9).value)
        // A missing file reads as an empty string, not as an error.
        assertEquals("", host.call("readTail", File(tmp.root, "missing.log").path, 9).value)

        assertEquals(true, host.call("truncateFile", log.path).value)
        assertEquals(0L, log.length())
    }

    /**
     * The uid comes from the label length, so the packages differ: Zeta 10004, alpha 10005,
     * Settings 10008.
     */
    private fun install(packageName: String, label: String, flags: Int = 0) {
        val info = PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
                this.flags = flags
                uid = 10_000 + label.length
            }
        }
        shadowOf(host.app.packageManager).installPackage(info)
    }

    @Test
    fun installedAppsLeaveOutSystemAppsUnlessAskedAndSortByName() {
        install("com.example.zeta", "Zeta")
        install("com.example.alpha", "alpha")
        install("com.example.system", "Settings", ApplicationInfo.FLAG_SYSTEM)

        @Suppress("UNCHECKED_CAST")
        fun names(includeSystem: Boolean) =
            (host.call("getInstalledApps", includeSystem).value as List<Map<String, Any?>>).map { it["appName"] }
        // Sorting ignores case: a plain comparison would put "Zeta" before "alpha". The
        // system-flagged app appears only when it is asked for.
        assertEquals(listOf("alpha", "Zeta"), names(false))
        assertEquals(listOf("alpha", "Settings", "Zeta"), names(true))

        // The comma-joined package list includes system apps as well.
        val packages = (host.call("getInstalledPackages").value as String).split(",")
        assertTrue(packages.containsAll(listOf("com.example.zeta", "com.example.alpha", "com.example.system")))
    }

    @Test
    fun appIconIsAPngDataUriOfABitmapOrAdaptiveIconOrEmpty() {
        install("com.example.alpha", "alpha")
        val icon = BitmapDrawable(host.app.resources, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        shadowOf(host.app.packageManager).setApplicationIcon("com.example.alpha", icon)
        // A bitmap icon comes back as a PNG data URI, and an unknown package gives an empty
        // string.
        val uri = host.call("getAppIcon", "com.example.alpha").value as String
        assertTrue(uri, uri.startsWith("data:image/png;base64,") && uri.length > 30)
        assertEquals("", host.call("getAppIcon", "com.example.unknown").value)

        // Most apps have an adaptive icon, which is drawn onto a bitmap.
        install("com.example.zeta", "Zeta")
        val adaptive = AdaptiveIconDrawable(ColorDrawable(Color.BLUE), ColorDrawable(Color.WHITE))
        shadowOf(host.app.packageManager).setApplicationIcon("com.example.zeta", adaptive)
        val drawn = host.call("getAppIcon", "com.example.zeta").value as String
        assertTrue(drawn, drawn.startsWith("data:image/png;base64,") && drawn.length > 30)
    }

    @Test
    fun trafficComesFromTrafficStatsAndUsageAccessIsChecked() {
        install("com.example.alpha", "alpha")
        // Robolectric's TrafficStats counts nothing for any uid.
        assertEquals(mapOf("tx" to -1L, "rx" to -1L), host.call("getSelfTraffic").value)
        assertEquals(emptyList<Any>(), host.call("getUidTraffic").value)

        val appOps = shadowOf(host.app.getSystemService(AppOpsManager::class.java)!!)
        // MODE_DEFAULT counts as not granted; only MODE_ALLOWED makes the check true.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), host.app.packageName, AppOpsManager.MODE_DEFAULT)
        assertEquals(false, host.call("hasUsageStatsPermission").value)
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), host.app.packageName, AppOpsManager.MODE_ALLOWED)
        assertEquals(true, host.call("hasUsageStatsPermission").value)
        assertEquals(emptyList<Any>(), host.call("getUidTraffic").value)
    }

    @Test
    fun networkTypeAndItsChangeEvent() {
        // The network starts as wifi. Connecting cellular changes the type and sends exactly one
        // change event.
        assertEquals("wifi", host.call("getNetworkType").value)
        host.connect(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertEquals("mobile", host.call("getNetworkType").value)
        assertEquals(listOf("onNetworkTypeChanged" to mapOf("type" to "mobile")), host.events)
    }

    @Test
    fun abiIsTheDevicesFirst() {
        // The expected ABI follows the JVM's architecture: aarch64 maps to arm64-v8a, and any
        // other architecture to x86_64.
        val expected = if (System.getProperty("os.arch") == "aarch64") "arm64-v8a" else "x86_64"
        assertEquals(expected, host.call("getAbi").value)
    }

    @Test
    fun nativeSettingsLandInGcNativeSettings() {
        assertFalse(GcNativeSettings.killSwitch(host.app))
        // Values are strings: "1" turns killswitch and autoboot on, and the tile core is stored as
        // given.
        host.call("setNativeSetting", "killswitch", "1")
        host.call("setNativeSetting", "autoboot", "1")
        host.call("setNativeSetting", "tile_vpn_core", "uwuray")
        assertTrue(GcNativeSettings.killSwitch(host.app))
        assertTrue(GcNativeSettings.autoBoot(host.app))
        assertEquals("uwuray", GcNativeSettings.prefs(host.app).getString("tile_vpn_core", null))
    }

    @Test
    fun vpnPermissionIsGrantedAtOnceOrAnsweredByTheConsentResult() {
        ShadowVpnService.setPrepareResult(null)
        // With consent already granted, the call resolves true at once.
        assertEquals(true, host.call("requestVpnPermission").value)

        ShadowVpnService.setPrepareResult(android.content.Intent("android.net.vpn.PREPARE"))
        // Started but not awaited, so the consent activity can be driven before the result is
        // read.
        val pending = host.start("requestVpnPermission")
        host.runPending()
        val consent = host.activities.last().get()
        val dialog = shadowOf(consent).nextStartedActivityForResult
        // Cancelling the consent dialog resolves the pending call with false.
        shadowOf(consent).receiveResult(dialog.intent, Activity.RESULT_CANCELED, null)
        assertEquals(false, host.await(pending).value)
    }

    @Test
    fun coreVersionIsTheBinarysFirstLine() {
        // With no binary in the native library dir, the version is an empty string.
        assertEquals("", host.call("getCoreVersion", "xray").value)
        host.app.applicationInfo.nativeLibraryDir = tmp.root.path
        File(tmp.root, "libxray.so").apply {
            // The script always prints two lines, but the version line only when it is run with
            // the argument version. Only the first line is expected back.
            writeText("#!/bin/sh\n[ \"$1\" = version ] && echo 'Xray 25.1.1 (stand-in)'\necho more\n")
            setExecutable(true)
        }
        assertEquals("Xray 25.1.1 (stand-in)", host.call("getCoreVersion", "xray").value)
    }

    @Test
    fun pingBatchTimesEachConfigsServer() {
        ServerSocket(0).use { server ->
            fun config(port: Int) = JSONObject().put("xrayJson", JSONObject().put("outbounds", JSONArray().put(
                JSONObject().put("tag", "proxy").put("settings", JSONObject().put("vnext", JSONArray().put(
                    JSONObject().put("address", "127.0.0.1").put("port", port))))),
            ).toString())
            // Each config puts the server under xrayJson.outbounds[].settings.vnext[]. The first
            // points at the listening port and the second at a closed one.
            val configs = JSONObject().put("configs", JSONArray().put(config(server.localPort)).put(config(closedPort())))
            // The answer is a JSON string with success and a data array whose entries follow the
            // order of the configs.
            val answer = JSONObject(host.call("pingBatch", configs.toString(), 2, null).value as String)
            assertTrue(answer.toString(), answer.getBoolean("success"))
            val delays = answer.getJSONArray("data")
            assertTrue(delays.getJSONObject(0).getLong("delay") >= 0)
            assertEquals(-1L, delays.getJSONObject(1).getLong("delay"))
        }
    }

    @Test
    fun argumentsAreConvertedAsTheHostDoes() {
        // A null passed for readTail's String path is refused with ERR_ARGUMENT_CAST, and the
        // message names argument 0.
        val refused = host.call("readTail", null, 10)
        assertEquals("ERR_ARGUMENT_CAST", refused.code)
        assertTrue(refused.message!!, refused.message!!.contains("argument 0"))
        // pingBatch reads its timeout as an Int: the JS number 1 arrives as 1.0 and must be converted.
        assertTrue(host.call("pingBatch", "{\"configs\":[]}", 1, null).resolved)
    }
}
