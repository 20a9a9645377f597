/*
 * Resolves the promise with the installed apps as maps of packageName, appName and system, sorted
 * by name. This app is left out, and system apps are also left out unless includeSystem is set.
 * Any exception rejects with ERR_APPS.
 */
package expo.modules.xraycore

import android.content.pm.ApplicationInfo
import expo.modules.kotlin.Promise

internal class AppListTask(
    private val module: XrayCoreModule,
    private val includeSystem: Boolean,
    private val promise: Promise
) : () -> Unit {
    override fun invoke() {
        try {
            val pm = module.context.packageManager
            val selfPackage = module.context.packageName
            val list = mutableListOf<Map<String, Any?>>()
            for (pkg in pm.getInstalledPackages(0)) {
                val packageName = pkg.packageName
                if (packageName == selfPackage) continue
                // The flags and label both come from applicationInfo, so a package without it is
                // skipped.
                val app = pkg.applicationInfo ?: continue
                // An updated system app also counts as system, so it is hidden along with
                // preinstalled ones.
                val system =
                    (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                        (app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                if (!includeSystem && system) continue
                list.add(
                    mapOf(
                        "packageName" to packageName,
                        "appName" to (app.loadLabel(pm)?.toString() ?: packageName),
                        "system" to system
                    )
                )
            }
            // A list of zero or one entries needs no sorting.
            if (list.size > 1) {
                list.sortWith(AppNameComparator())
            }
            promise.resolve(list)
        } catch (e: Throwable) {
            promise.reject(
                "ERR_APPS",
                e.message ?: "Не удалось получить список приложений",
                e,
            )
        }
    }
}
