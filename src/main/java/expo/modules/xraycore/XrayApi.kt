/*
 * Sends method calls to the LibXray core as JSON envelopes, but only after CoreRuntime grants the
 * "xray" claim. It tries API version 3 first. If the core's error mentions the API version, a
 * process-wide flag switches this call and all later ones to version 1. Version 1 payloads are
 * reshaped first: runXray config text is written to a temp file and passed as a path, and
 * pingBatch entries are trimmed and given a default timeout and URL. Claim, invoke and parse
 * failures come back as {success:false, error} objects rather than exceptions.
 */
package expo.modules.xraycore

import android.content.Context

import java.io.File

import libXray.LibXray

import org.json.JSONArray
import org.json.JSONObject

object XrayApi {

    /**
     * Shared by every caller of this object and never reset here, so once set, each later call
     * skips version 3.
     */
    private var forceV1 = false

    private const val API_VERSION = 3

    fun invoke(context: Context?, method: String, payload: JSONObject? = null): JSONObject {
        try {
            // If the claim fails, nothing is sent to the core; the exception message, or a fixed
            // fallback text, becomes the error.
            CoreRuntime.claim("xray")
        } catch (e: Throwable) {
            return errorResult(
                e.message ?: "Перезапустите приложение"
            )
        }

        if (!forceV1) {
            val raw = JSONObject()
            raw.put("apiVersion", API_VERSION)
            raw.put("method", method)
            // An empty payload object is left out rather than sent as {}.
            if (payload != null && payload.length() > 0) {
                raw.put("payload", payload)
            }
            val result = callRaw(raw)
            // A missing "success" field counts as failure.
            if (result.optBoolean("success", false)) return result
            val error = result.optString("error", "")
            // The core rejected the API version: fall back to v1 for this and all later calls
            if (error.contains("apiversion", ignoreCase = true)
                || error.contains("api version", ignoreCase = true)
            ) {
                forceV1 = true
            } else {
                // Any other failure is returned as is, without a version 1 retry.
                return result
            }
        }

        val raw = JSONObject()
        raw.put("apiVersion", 1)
        raw.put("method", method)
        val v1Payload = toV1Payload(context, method, payload)
        if (v1Payload != null && v1Payload.length() > 0) {
            raw.put("payload", v1Payload)
        }
        return callRaw(raw)
    }

    /**
     * Both an exception from LibXray.invoke and a response that is not valid JSON become error
     * objects.
     */
    private fun callRaw(raw: JSONObject): JSONObject =
        runCatching { LibXray.invoke(raw.toString()) }
            .fold(
                onSuccess = { response ->
                    runCatching { JSONObject(response) }
                        .getOrElse { errorResult("invalid response") }
                },
                onFailure = { errorResult(it.message ?: "invoke failed") }
            )

    /**
     * If building fails, this yields an empty object, whose optBoolean("success", false) is false.
     */
    private fun errorResult(message: String): JSONObject =
        runCatching { JSONObject().put("success", false).put("error", message) }
            .getOrElse { JSONObject() }

    private fun toV1Payload(
        context: Context?,
        method: String,
        payload: JSONObject?
    ): JSONObject? {
        if (payload == null) return null

        // For runXray, version 1 takes a config file path instead of inline JSON; with no xrayJson
        // the payload passes through unchanged.
        if (method == "runXray") {
            val xrayJson = payload.optString("xrayJson", "")
            if (xrayJson.isEmpty()) return payload
            val path = writeFile(context, xrayJson)
            return JSONObject().put("configPath", path)
        }

        if (method == "pingBatch") {
            val configs = payload.optJSONArray("configs") ?: JSONArray()
            val v1Configs = JSONArray()
            for (i in 0 until configs.length()) {
                // Non-object entries are skipped, and empty xrayJson or outboundTag values are
                // dropped from each entry.
                val item = configs.optJSONObject(i) ?: continue
                val next = JSONObject()
                val xrayJson = item.optString("xrayJson", "")
                if (xrayJson.isNotEmpty()) {
                    next.put("xrayJson", xrayJson)
                }
                val outbound = item.optString("outboundTag", "")
                if (outbound.isNotEmpty()) next.put("outboundTag", outbound)
                v1Configs.put(next)
            }
            // A missing timeout defaults to 5, and a missing url to a fixed probe URL.
            return JSONObject()
                .put("configs", v1Configs)
                .put("timeout", payload.optInt("timeout", 5))
                .put(
                    "url",
                    payload.optString("url", "http://connect.rom.miui.com/generate_204")
                )
        }

        return payload
    }

    private fun writeFile(context: Context?, content: String): String {
        // Without a Context, the system temp directory is found by creating a throwaway file
        // there; failing that, the working directory is used.
        val dir = context?.cacheDir ?: (File.createTempFile("gc", "").parentFile ?: File("."))
        runCatching { dir.mkdirs() }
        val file = runCatching {
            // If no temp file can be created, a name built from nanoTime is used; writeText can
            // still throw, and nothing here catches it.
            File.createTempFile("xray-", ".json", dir)
        }.getOrElse {
            File(dir, "xray-config-${System.nanoTime()}.json")
        }
        file.writeText(content)
        return file.absolutePath
    }
}
