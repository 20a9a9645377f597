/*
 * Sends a boot-completed broadcast and checks which service, if any, starts. With autoboot on, the
 * saved tile VPN settings reach LibCoreVpnService as a start intent. With autoboot off, nothing
 * starts.
 */
package expo.modules.xraycore

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class GcBootReceiverTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun savedVpn() {
        // A null prepare result means VPN consent is already granted, so nothing waits on a
        // dialog.
        ShadowVpnService.setPrepareResult(null)
        GcNativeSettings.prefs(app).edit()
            .putString("tile_vpn_config", "{\"outbounds\":[]}")
            .putString("tile_vpn_core", "uwuray")
            .putString("tile_vpn_allowed", "org.example.browser")
            .putString("tile_vpn_host", "203.0.113.7")
            .putString("tile_vpn_port", "443")
            .putString("tile_vpn_server_name", "Frankfurt")
            .commit()
    }

    private fun boot(): Intent? {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // started service can be read.
        shadowOf(Looper.getMainLooper()).idle()
        // Null when the receiver started no service.
        return shadowOf(app).nextStartedService
    }

    @Test
    fun autobootStartsTheSavedVpn() {
        GcNativeSettings.prefs(app).edit().putString("autoboot", "1").commit()
        val started = boot()!!
        assertEquals(LibCoreVpnService::class.java.name, started.component!!.className)
        assertEquals(LibCoreVpnService.ACTION_START, started.action)
        val extras = started.extras!!
        // The stored port string "443" must arrive as an Int extra, and tile_vpn_core arrives
        // under the key lib. No other extras may be present.
        assertEquals(
            mapOf(
                "lib" to "uwuray", "config" to "{\"outbounds\":[]}", "allowed" to "org.example.browser",
                "host" to "203.0.113.7", "port" to 443, "serverName" to "Frankfurt",
            ),
            extras.keySet().associateWith { extras.get(it) },
        )
    }

    @Test
    fun nothingStartsWithAutobootOff() {
        GcNativeSettings.prefs(app).edit().putString("autoboot", "0").commit()
        assertNull(boot())
    }
}
