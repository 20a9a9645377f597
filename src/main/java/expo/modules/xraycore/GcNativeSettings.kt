package expo.modules.xraycore

import android.content.Context
import android.content.SharedPreferences

/**
 * Общие настройки для нативной части VPN: kill-switch и автозагрузка
 * хранятся в SharedPreferences "gc_settings" строками "0"/"1".
 */
object GcNativeSettings {

    /**
     * Uses the application context, so callers holding this never pin an Activity.
     */
    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("gc_settings", Context.MODE_PRIVATE)

    /**
     * Any value other than "1", including a missing key, means off.
     */
    fun killSwitch(context: Context): Boolean = prefs(context).getString("killswitch", "0") == "1"

    fun autoBoot(context: Context): Boolean = prefs(context).getString("autoboot", "0") == "1"
}
