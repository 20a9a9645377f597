/*
 * Adds the timeout, and the URL when it is not blank, to the parsed configs JSON. It passes the
 * result to the XrayApi pingBatch call and resolves with its string form. Invalid JSON or any
 * thrown error rejects with ERR_PING.
 */
package expo.modules.xraycore

import expo.modules.kotlin.Promise
import org.json.JSONObject

internal class PingBatchTask(
    private val configsJson: String,
    private val timeoutSeconds: Int,
    private val url: String?,
    private val promise: Promise,
    private val module: XrayCoreModule
) : () -> Unit {
    override fun invoke() {
        try {
            val obj = JSONObject(configsJson)
            obj.put("timeout", timeoutSeconds)
            if (!url.isNullOrBlank()) obj.put("url", url)
            val resultStr = XrayApi.invoke(module.context, "pingBatch", obj).toString()
            promise.resolve(resultStr)
        } catch (e: Throwable) {
            promise.reject("ERR_PING", e.message ?: "ping failed", e)
        }
    }
}
