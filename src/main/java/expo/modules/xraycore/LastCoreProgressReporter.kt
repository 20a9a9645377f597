/*
 * Turns last-core download callbacks into onCoreDownloadProgress events with a whole percentage,
 * so 512 of 2048 bytes gives 25; totalBytes must be non-zero for the integer division.
 */
package expo.modules.xraycore

internal class LastCoreProgressReporter(
    private val module: XrayCoreModule
) : (Long, Long) -> Unit {
    override fun invoke(receivedBytes: Long, totalBytes: Long) {
        module.sendEvent(
            "onCoreDownloadProgress",
            mapOf(
                "name" to "libxraylast.so",
                "received" to receivedBytes,
                "total" to totalBytes,
                "progress" to (receivedBytes * 100 / totalBytes).toInt()
            )
        )
    }
}
