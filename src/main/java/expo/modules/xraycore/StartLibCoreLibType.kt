/*
 * Supplies a non-null String argument type; convert rejects a null or non-text value.
 */
package expo.modules.xraycore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StartLibCoreLibType : () -> KType {
  override fun invoke() = typeOf<String>()
}
