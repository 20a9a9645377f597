/*
 * Reads TrafficStats byte totals for this app's own UID and returns them as a map, with tx for
 * bytes sent and rx for bytes received.
 */
package expo.modules.xraycore

class GetSelfTrafficFunction : kotlin.jvm.functions.Function1<Array<Any?>, Any> {
    override operator fun invoke(it: Array<Any?>): Any {
            val uid = android.os.Process.myUid()
            return mapOf(
                    "tx" to android.net.TrafficStats.getUidTxBytes(uid),
                    "rx" to android.net.TrafficStats.getUidRxBytes(uid)
            )
    }
}
