/*
 * Quick Settings tile that toggles the VPN from saved settings without opening the app. While the
 * tile is listening, the companion holds it so notifyStateChange can refresh it from elsewhere; at
 * other times that call does nothing. A click stops all three VPN services if any of them reports
 * running. Otherwise it reads the tile_vpn_* preferences and starts XrayVpnService or
 * LibCoreVpnService, falling back to the launcher activity whenever a start can't go ahead.
 */
package expo.modules.xraycore

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

class NordaRixTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        // Held only while listening, because qsTile is usable only between onStartListening and
        // onStopListening.
        instance = this
        updateTileState()
    }

    override fun onStopListening() {
        // The identity check keeps a newer tile instance from being cleared by an older one that
        // stops later.
        if (instance === this) instance = null
        super.onStopListening()
    }

    private fun prefs() = getSharedPreferences("gc_settings", Context.MODE_PRIVATE)

    private fun vpnRunning(): Boolean =
        XrayVpnService.isRunning.get() ||
        CoreVpnService.isRunning.get() ||
        LibCoreVpnService.isRunning.get()

    private fun hasConfig(): Boolean =
        !prefs().getString("tile_vpn_config", null).isNullOrEmpty()

    fun updateTileState() {
        // Outside the listening window qsTile can be null, and then nothing is updated.
        val tile = qsTile ?: return
        // Running takes precedence over config, so the tile is active with a VPN up even if the
        // saved config was removed. With neither, it is unavailable.
        tile.state = when {
            vpnRunning() -> Tile.STATE_ACTIVE
            hasConfig() -> Tile.STATE_INACTIVE
            else -> Tile.STATE_UNAVAILABLE
        }
        tile.updateTile()
    }

    override fun onClick() {
        try {
            if (vpnRunning()) {
                stopAll()
            } else {
                startSaved()
            }
            // Reads the running flags immediately, so the tile shows whatever they hold at this
            // moment. All errors are swallowed so a click never crashes the tile.
            updateTileState()
        } catch (_: Throwable) {
        }
    }

    /**
     * Each stop is sent in its own try, so one failing service doesn't keep the others from being
     * told to stop.
     */
    private fun stopAll() {
        try {
            startService(Intent(this, XrayVpnService::class.java).apply {
                action = XrayVpnService.ACTION_STOP
            })
        } catch (_: Throwable) {}
        try {
            startService(Intent(this, CoreVpnService::class.java).apply {
                action = CoreVpnService.ACTION_STOP
            })
        } catch (_: Throwable) {}
        try {
            startService(Intent(this, LibCoreVpnService::class.java).apply {
                action = LibCoreVpnService.ACTION_STOP
            })
        } catch (_: Throwable) {}
    }

    /** Starts the VPN with the config saved for the tile, or opens the app when that isn't possible. */
    private fun startSaved() {
        val prefs = prefs()
        val config = prefs.getString("tile_vpn_config", null)
        if (config.isNullOrEmpty()) {
            launchApp()
            return
        }
        try {
            // A non-null intent means the user still has to grant VPN consent through a dialog, so
            // the app is opened instead.
            val prepareIntent = VpnService.prepare(this)
            if (prepareIntent != null) {
                launchApp()
                return
            }
        } catch (e: Throwable) {
            launchApp()
            return
        }
        val core = prefs.getString("tile_vpn_core", "xray") ?: "xray"
        val allowed = prefs.getString("tile_vpn_allowed", "") ?: ""
        val disallowed = prefs.getString("tile_vpn_blocked", "") ?: ""
        val host = prefs.getString("tile_vpn_host", "") ?: ""
        // The port is stored as a string, so "443" becomes 443. A missing or non-numeric value
        // becomes 0 and is then left out of the intent.
        val port = prefs.getString("tile_vpn_port", "0")?.toIntOrNull() ?: 0
        val failover = prefs.getString("tile_vpn_failover", "") ?: ""
        val serverName = prefs.getString("tile_vpn_server_name", "") ?: ""

        val svc: Intent
        // Only the exact value "xray" uses XrayVpnService. Every other core goes to
        // LibCoreVpnService, and CoreVpnService is never started here, only stopped.
        if (core == "xray") {
            svc = Intent(this, XrayVpnService::class.java).apply {
                action = XrayVpnService.ACTION_START
                putExtra("config", config)
                if (allowed.isNotEmpty()) putExtra("allowed", allowed)
                if (disallowed.isNotEmpty()) putExtra("disallowed", disallowed)
                if (host.isNotEmpty()) putExtra("host", host)
                if (port > 0) putExtra("port", port)
                if (failover.isNotEmpty()) putExtra("failover", failover)
                if (serverName.isNotEmpty()) putExtra("serverName", serverName)
            }
        } else {
            // Any core name not listed, including an empty stored string, maps to "singbox".
            val libName = when (core) {
                "xray-joly" -> "xray-joly"
                "xray-last" -> "xray-last"
                "uwuray" -> "uwuray"
                else -> "singbox"
            }
            svc = Intent(this, LibCoreVpnService::class.java).apply {
                action = LibCoreVpnService.ACTION_START
                putExtra("lib", libName)
                putExtra("config", config)
                if (allowed.isNotEmpty()) putExtra("allowed", allowed)
                if (disallowed.isNotEmpty()) putExtra("disallowed", disallowed)
                if (host.isNotEmpty()) putExtra("host", host)
                if (port > 0) putExtra("port", port)
                if (failover.isNotEmpty()) putExtra("failover", failover)
                if (serverName.isNotEmpty()) putExtra("serverName", serverName)
            }
        }
        try {
            // From API 26 a service started in the background must be started as a foreground
            // service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(svc)
            } else {
                startService(svc)
            }
        } catch (e: Throwable) {
            launchApp()
        }
    }

    /** Opens the app's launcher activity. */
    private fun launchApp() {
        try {
            // NEW_TASK is required because the activity is started from a service context. If the
            // package has no launcher intent, nothing happens.
            packageManager.getLaunchIntentForPackage(packageName)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }?.let { startActivity(it) }
        } catch (_: Throwable) {}
    }

    companion object {
        private var instance: NordaRixTileService? = null

        fun notifyStateChange() {
            try {
                instance?.updateTileState()
            } catch (_: Throwable) {}
        }
    }
}
