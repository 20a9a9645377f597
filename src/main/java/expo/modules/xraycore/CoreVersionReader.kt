package expo.modules.xraycore

import expo.modules.kotlin.Promise

import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Runs the core binary with the `version` argument and resolves the first line of its output,
 * or an empty string if the binary is missing or the call fails.
 */
internal class CoreVersionReader(
    private val module: XrayCoreModule,
    private val coreName: String,
    private val promise: Promise
) : () -> Unit {
    override fun invoke() {
        try {
            val binary = CoreVpnService.coreBinaryPath(module.context, coreName)
            if (!binary.exists()) {
                promise.resolve("")
                return
            }
            val process = ProcessBuilder(binary.absolutePath, "version").start()
            val header = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8), 8192)
                .use { it.readLine() ?: "" }
            process.waitFor()
            promise.resolve(header.trim())
        } catch (_: Throwable) {
            promise.resolve("")
        }
    }
}
