/*
 * Returns the first entry of Build.SUPPORTED_ABIS, or "" if that array is empty.
 */
package expo.modules.xraycore

class GetAbiFunction : kotlin.jvm.functions.Function1<Array<Any?>, Any> {
  override operator fun invoke(it: Array<Any?>): Any {
        return android.os.Build.SUPPORTED_ABIS.firstOrNull() ?: ""
  }
}
