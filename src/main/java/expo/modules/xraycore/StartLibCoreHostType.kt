/*
 * Supplies a nullable String argument type; a non-null value must still be a string.
 */
package expo.modules.xraycore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StartLibCoreHostType : () -> KType {
    override fun invoke() = typeOf<String?>()
}
