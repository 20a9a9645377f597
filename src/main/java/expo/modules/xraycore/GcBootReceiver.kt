/*
 * Starts the VPN in the background after boot, quick-boot power-on or an app update, but only when
 * the autoboot setting is "1". It reads the saved start parameters from the "gc_settings"
 * preferences. From those it builds a start intent for XrayVpnService or LibCoreVpnService,
 * depending on the saved core. When there is no saved config, no VPN permission, or the service
 * start throws, it opens the app's launch activity instead.
 */
package expo.modules.xraycore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.util.Log

/**
 * BootReceiver автозагрузки VPN: при включённой автозагрузке поднимает VPN в
 * фоне после включения телефона или обновления приложения.
 *
 * Параметры старта (core, конфиг, списки приложений, endpoint, failover)
 * берутся из SharedPreferences "gc_settings".
 * Если разрешение на VPN не дано (VpnService.prepare != null), конфига нет
 * или запуск сервиса не удался — открываем приложение.
 */
class GcBootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "NordaRixBoot"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        // Only these three actions go on; any other broadcast, or a null intent or action, is
        // ignored.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != "android.intent.action.QUICKBOOT_POWERON" &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return

        val prefs = context.getSharedPreferences("gc_settings", Context.MODE_PRIVATE)
        // Any value other than the string "1", including a missing key, counts as autoboot off.
        if (prefs.getString("autoboot", "0") != "1") {
            Log.i(TAG, "boot: autoboot выключен")
            return
        }
        // Туннель уже поднят — не дублируем.
        if (isVpnRunning()) {
            Log.i(TAG, "boot: VPN уже работает")
            return
        }

        val config = prefs.getString("tile_vpn_config", null)
        if (config.isNullOrEmpty()) {
            Log.i(TAG, "boot: нет сохранённого конфига — открываем приложение")
            launchApp(context)
            return
        }

        // Разрешение VPN не дано → без системного диалога не поднять,
        // открываем приложение.
        try {
            if (VpnService.prepare(context) != null) {
                Log.i(TAG, "boot: разрешение VPN не сохранено — открываем приложение")
                launchApp(context)
                return
            }
        } catch (t: Throwable) {
            // If the permission check itself throws, the app is opened instead of trying to start
            // the tunnel.
            Log.w(TAG, "boot: VpnService.prepare failed", t)
            launchApp(context)
            return
        }

        val core = prefs.getString("tile_vpn_core", "xray") ?: "xray"
        val allowed = prefs.getString("tile_vpn_allowed", "") ?: ""
        val disallowed = prefs.getString("tile_vpn_blocked", "") ?: ""
        val host = prefs.getString("tile_vpn_host", "") ?: ""
        // A missing or non-numeric port becomes 0, and 0 later keeps the port extra off the
        // intent.
        val port = prefs.getString("tile_vpn_port", "0")?.toIntOrNull() ?: 0
        val failover = prefs.getString("tile_vpn_failover", "") ?: ""
        val serverName = prefs.getString("tile_vpn_server_name", "") ?: ""

        // Only the core "xray" goes to XrayVpnService; every other saved value goes to
        // LibCoreVpnService.
        val serviceIntent = if (core == "xray") {
            Intent(context, XrayVpnService::class.java).apply {
                this.action = XrayVpnService.ACTION_START
                putExtra("config", config)
                // Empty optional values are left out, so they are absent from the extras rather
                // than present as empty strings.
                if (allowed.isNotEmpty()) putExtra("allowed", allowed)
                if (disallowed.isNotEmpty()) putExtra("disallowed", disallowed)
                if (host.isNotEmpty()) putExtra("host", host)
                if (port > 0) putExtra("port", port)
                if (failover.isNotEmpty()) putExtra("failover", failover)
                if (serverName.isNotEmpty()) putExtra("serverName", serverName)
            }
        } else {
            // Unknown core names fall back to "singbox"; e.g. a saved "foo" starts
            // LibCoreVpnService with lib="singbox".
            val lib = when (core) {
                "singbox", "xray-joly", "xray-last", "uwuray" -> core
                else -> "singbox"
            }
            Intent(context, LibCoreVpnService::class.java).apply {
                this.action = LibCoreVpnService.ACTION_START
                putExtra("lib", lib)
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
            // From API 26 (Android 8) a start from the background uses startForegroundService;
            // older releases use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
            Log.i(TAG, "boot: VPN-сервис запущен (core=$core)")
        } catch (t: Throwable) {
            // Any exception from starting the service makes the receiver open the app instead.
            Log.e(TAG, "boot: startForegroundService failed", t)
            launchApp(context)
        }
    }

    /**
     * Checks the running flags of all three VPN services, so a tunnel from any core blocks a
     * second start.
     */
    private fun isVpnRunning(): Boolean =
        XrayVpnService.isRunning.get() ||
            CoreVpnService.isRunning.get() ||
            LibCoreVpnService.isRunning.get()

    private fun launchApp(context: Context) {
        try {
            // If the package has no launch activity, nothing is opened.
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: return
            // FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not an activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(launch)
        } catch (_: Throwable) {
            // best-effort: не удалось открыть приложение.
        }
    }
}
