/*
 * Supplies a non-null String argument type; convert rejects null or a non-string value.
 */
package expo.modules.xraycore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object LoadCoreLibType : () -> KType {
    override fun invoke() = typeOf<String>()
}
