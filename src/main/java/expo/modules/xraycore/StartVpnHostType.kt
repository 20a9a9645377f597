/*
 * Supplies a nullable String argument type: an omitted argument arrives as null.
 */
package expo.modules.xraycore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StartVpnHostType : () -> KType {
  override fun invoke() = typeOf<String?>()
}
