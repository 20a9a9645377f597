/*
 * Supplies a non-null Int argument type; a JS 1080.9 is truncated to 1080.
 */
package expo.modules.xraycore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StartVpnPortType : () -> KType {
  override fun invoke() = typeOf<Int>()
}
