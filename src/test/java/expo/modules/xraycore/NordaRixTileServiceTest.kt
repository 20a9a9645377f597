/*
 * Checks the quick settings tile. Its state is unavailable with no saved config, inactive with
 * one, and active once a VPN service's running flag is set. A click while running sends stop
 * intents to all three VPN services, in a fixed order. With a saved config, one click starts the
 * VPN and the next click stops it.
 */
package expo.modules.xraycore

import android.service.quicksettings.Tile
import expo.modules.xraycore.example.ModuleHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class NordaRixTileServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Creates the service through Robolectric and starts listening before the tests read qsTile.
     */
    private fun listeningTile() =
        Robolectric.buildService(NordaRixTileService::class.java).create().get().apply { onStartListening() }

    /**
     * The running flags are shared across tests, so each one is reset; otherwise a flag set in one
     * test would change the tile state in the next.
     */
    @After
    fun stopAll() {
        XrayVpnService.isRunning.set(false)
        CoreVpnService.isRunning.set(false)
        LibCoreVpnService.isRunning.set(false)
    }

    @Test
    fun stateFollowsSavedConfigAndRunningServices() {
        val tile = listeningTile()
        assertEquals(Tile.STATE_UNAVAILABLE, tile.qsTile.state)

        GcNativeSettings.prefs(app).edit().putString("tile_vpn_config", "{}").commit()
        tile.updateTileState()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        LibCoreVpnService.isRunning.set(true)
        tile.updateTileState()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
    }

    @Test
    fun clickWhileRunningSendsTheThreeStops() {
        CoreVpnService.isRunning.set(true)
        listeningTile().onClick()
        // Pulls started-service intents in order until none is left.
        val sent = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className to it.action }.toList()
        assertEquals(
            listOf(
                XrayVpnService::class.java.name to XrayVpnService.ACTION_STOP,
                CoreVpnService::class.java.name to CoreVpnService.ACTION_STOP,
                LibCoreVpnService::class.java.name to LibCoreVpnService.ACTION_STOP,
            ),
            sent,
        )
    }

    @Test
    fun clickStartsTheSavedVpnAndClickAgainStopsIt() {
        ShadowVpnService.setPrepareResult(null)
        val host = ModuleHost()
        GcNativeSettings.prefs(app).edit().putString("tile_vpn_config", "{\"outbounds\":[]}").commit()

        // clickTile returns the tile state after the click: active after the first click, inactive
        // after the second.
        assertEquals(Tile.STATE_ACTIVE, host.clickTile())
        assertEquals(true, host.call("isVpnRunning").value)

        assertEquals(Tile.STATE_INACTIVE, host.clickTile())
        assertEquals(false, host.call("isVpnRunning").value)
    }
}
