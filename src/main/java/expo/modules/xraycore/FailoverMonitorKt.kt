/*
 * Parses a JSON array of objects with config, host and port into FailoverCandidate values; a null,
 * blank or malformed string yields an empty list.
 */
@file:JvmName("FailoverMonitorKt")

package expo.modules.xraycore

import android.util.Log
import org.json.JSONArray

/** Парсинг failover_json (JSONArray) → список [FailoverCandidate]. */
fun parseFailoverJson(json: String?): List<FailoverCandidate> {
    if (json.isNullOrBlank()) return emptyList()
    return try {
        val arr = JSONArray(json)
        val out = ArrayList<FailoverCandidate>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val c = o.optString("config", "")
            val h = o.optString("host", "")
            val p = o.optInt("port", 0)
            // An entry with a blank config or host, or port 0 from a missing or non-numeric value,
            // is dropped.
            if (c.isNotBlank() && h.isNotBlank() && p > 0) out.add(FailoverCandidate(c, h, p))
        }
        out
    } catch (t: Throwable) {
        Log.e("GCFailover", "parse failover json failed", t)
        emptyList()
    }
}
