/*
 * Resolves per-app traffic counts, preferring the module's usage-stats result when access is
 * granted. Otherwise it walks the installed packages and takes one entry per application UID. It
 * reads the TrafficStats receive and transmit totals and keeps only UIDs that show some traffic.
 * Errors reject with ERR_UID_TRAFFIC.
 */
package expo.modules.xraycore

import android.net.TrafficStats
import expo.modules.kotlin.Promise

internal class UidTrafficTask(
    private val module: XrayCoreModule,
    private val promise: Promise
) : () -> Unit {
    override fun invoke() {
        try {
            val fromStats = if (module.usageStatsGranted()) {
                module.uidTrafficViaStatsManager()
            } else {
                null
            }
            // A null or empty usage-stats result falls through to TrafficStats.
            if (!fromStats.isNullOrEmpty()) {
                promise.resolve(fromStats)
                return
            }

            val pm = module.context.packageManager
            val selfPackage = module.context.packageName
            val list = mutableListOf<Map<String, Any?>>()

            val seenUids = mutableSetOf<Int>()
            for (pkg in pm.getInstalledPackages(0)) {
                val app = pkg.applicationInfo ?: continue
                val uid = app.uid
                // UIDs below FIRST_APPLICATION_UID are skipped. Packages that share a UID are
                // counted once, under the first package seen.
                if (uid < android.os.Process.FIRST_APPLICATION_UID || !seenUids.add(uid)) continue
                val pkgName = pkg.packageName
                if (pkgName == selfPackage) continue

                val rx = TrafficStats.getUidRxBytes(uid)
                val tx = TrafficStats.getUidTxBytes(uid)
                // TrafficStats returns a negative value when a count is unsupported, so such
                // values are reported as zero below.
                if (rx <= 0L && tx <= 0L) continue

                list.add(
                    mapOf(
                        "uid" to uid,
                        "packageName" to pkgName,
                        "appName" to (app.loadLabel(pm)?.toString() ?: pkgName),
                        "rx" to if (rx > 0L) rx else 0L,
                        "tx" to if (tx > 0L) tx else 0L,
                    )
                )
            }
            promise.resolve(list)
        } catch (e: Throwable) {
            promise.reject(
                "ERR_UID_TRAFFIC",
                e.message ?: "Не удалось получить трафик приложений",
                e,
            )
        }
    }
}
