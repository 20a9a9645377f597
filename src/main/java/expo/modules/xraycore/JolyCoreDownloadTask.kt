/*
 * Checks the requested size, then resolves the promise with the result of XrayJolyFiles.download,
 * which gets a progress reporter; any thrown error rejects with ERR_DOWNLOAD.
 */
package expo.modules.xraycore

import expo.modules.kotlin.Promise

import kotlin.math.abs

internal class JolyCoreDownloadTask(
    private val size: Double,
    private val module: XrayCoreModule,
    private val url: String,
    private val sha256: String,
    private val version: String,
    private val promise: Promise
) : () -> Unit {
    override fun invoke() {
        try {
            // Rejects NaN, infinities, fractions and values beyond Long range: 1.5 becomes 1 after
            // toLong, which no longer equals 1.5.
            check(abs(size) <= Double.MAX_VALUE && size == size.toLong().toDouble()) {
                "Invalid core size"
            }
            promise.resolve(
                XrayJolyFiles.download(
                    module.context,
                    url,
                    sha256,
                    size.toLong(),
                    version,
                    JolyCoreProgressReporter(module)
                )
            )
        } catch (throwable: Throwable) {
            promise.reject("ERR_DOWNLOAD", throwable.message, throwable)
        }
    }
}
