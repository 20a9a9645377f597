/*
 * Supplies the Kotlin type of Promise whenever a KType is requested.
 */
package expo.modules.xraycore

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PromiseTypeProvider8 : () -> KType {
    override fun invoke() = typeOf<Promise>()
}
