/*
 * Orders app maps by appName, ignoring case; a missing or non-String appName makes the cast throw.
 */
package expo.modules.xraycore

import kotlin.comparisons.compareValues

internal class AppNameComparator : Comparator<Map<String, Any?>> {
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
        return compareValues(
            (a["appName"] as String).lowercase(),
            (b["appName"] as String).lowercase()
        )
    }
}
