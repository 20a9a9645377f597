/*
 * Supplies a non-null Double argument type: a JS 1024.0 arrives unchanged, and null is rejected.
 */
package expo.modules.xraycore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DownloadXrayJolySizeType : () -> KType {
  override fun invoke() = typeOf<Double>()
}
